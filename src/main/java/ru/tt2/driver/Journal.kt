/*
 * Keeps an append-only text log in a logs folder under the app's files directory, moving
 * current.log to previous.log once it grows past a size limit. init must run first: until then
 * write and clear do nothing and read returns a placeholder. read joins previous then current, and
 * tail and exportFile both build on it.
 */
package ru.tt2.driver

import android.content.Context
import android.os.Build

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал исполнителя в файлах: current.log, при переполнении он сдвигается
 * в previous.log.
 */
object Journal {
    /**
     * 524288 bytes; the check comes before each append, so current.log can end up one line over
     * this.
     */
    private const val MAX_BYTES = 512 * 1024

    /**
     * Volatile so a directory set by init on one thread is seen by writers on others.
     */
    @Volatile
    private var dir: File? = null
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    fun init(ctx: Context) {
        if (dir != null) return
        val d = File(ctx.filesDir, "logs")
        d.mkdirs()
        dir = d
        write("=== запуск приложения ===")
        write("устройство: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        write("версия приложения: 1.0.0")
    }

    fun write(line: String) {
        val d = dir ?: return
        try {
            val f = File(d, "current.log")
            // Rotation keeps one old file: the previous log is deleted, then current is renamed
            // over it.
            if (f.length() > MAX_BYTES) {
                File(d, "previous.log").delete()
                f.renameTo(File(d, "previous.log"))
            }
            // The next line then starts a fresh current.log after a rotation.
            File(d, "current.log").appendText("${stamp.format(Date())}  $line\n")
        } catch (_: Exception) {
            // журнал не должен ронять приложение
        }
    }

    fun read(): String {
        val d = dir ?: return "журнал не инициализирован"
        val sb = StringBuilder()
        val prev = File(d, "previous.log")
        if (prev.exists()) sb.append(prev.readText())
        val cur = File(d, "current.log")
        if (cur.exists()) sb.append(cur.readText())
        return sb.toString().ifBlank { "журнал пуст" }
    }

    /**
     * The trailing newline is trimmed first, so the last line counted is not an empty one.
     */
    fun tail(lines: Int = 60): String = read().trimEnd('\n').lineSequence().toList()
        .takeLast(lines).joinToString("\n")

    fun exportFile(ctx: Context): File {
        val out = File(ctx.cacheDir, "2tt-driver-log.txt")
        out.writeText(read())
        return out
    }

    fun clear() {
        val d = dir ?: return
        File(d, "current.log").delete()
        File(d, "previous.log").delete()
        // The marker goes into a new current.log, so the log is never left empty after clearing.
        write("=== журнал очищен ===")
    }
}
