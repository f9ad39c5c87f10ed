/*
 * Checks the journal dialog that a long press on MainActivity's status opens: its last 80 lines,
 * sharing the log file through a content URI, and sending a report to the core with the core up
 * and down. It also checks how Journal rotates into one previous file and clears. Each test but
 * the last writes 100 numbered lines after launch. It then reads the dialog's texts, whose first
 * entry is the title and second the body.
 */
package ru.tt2.driver

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JournalTest : AppTest() {
    /** MainActivity with a hundred journal lines, and the journal opened by a long press on the status. */
    private fun openJournal(): MainActivity {
        val activity = launch()
        repeat(100) { Journal.write("строка $it") }
        activity.status.performLongClick()
        return activity
    }

    @Test
    fun longPressOnTheStatusShowsTheLast80Lines() {
        openJournal()
        assertEquals("Журнал работы", dialogTexts()[0])
        val lines = dialogTexts()[1].lines()
        assertEquals(80, lines.size)
        assertTrue(lines.first().endsWith("строка 20"))
        assertTrue(lines.last().endsWith("строка 99"))
    }

    @Test
    fun shareSendsTheJournalFileThroughTheFileProvider() {
        val activity = openJournal()
        clickInDialog("Поделиться")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual ACTION_SEND intent as its EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("ru.tt2.driver.files", uri.authority)
        assertEquals("content", uri.scheme)
        // The shared file lives in cacheDir under the URI's last segment and ends with the last
        // line written.
        assertTrue(File(app.cacheDir, uri.lastPathSegment!!).readText().endsWith("строка 99\n"))
    }

    @Test
    fun aReportWithoutDescriptionReachesTheCoreWithTheJournal() {
        openJournal()
        // The first "Отправить" belongs to the journal dialog and opens the report dialog. That
        // dialog's own "Отправить" does the sending, with no description typed.
        clickInDialog("Отправить")
        assertEquals("Сообщить о проблеме", dialogTexts()[0])
        clickInDialog("Отправить")
        await("the report") { ShadowToast.getTextOfLatestToast() == "Отчёт отправлен, спасибо" }
        val report = core.reports.single()
        assertEquals("без описания", report.getString("message"))
        assertEquals("+79270000001", report.getString("phone"))
        assertEquals(7, report.getInt("executor_id"))
        assertTrue("строка 99" in report.getString("log") && "--- logcat ---" in report.getString("log"))
    }

    @Test
    fun aReportWithTheCoreDownSaysSo() {
        openJournal()
        clickInDialog("Отправить")
        // The core stops between the two clicks, so the send fails.
        core.stop()
        clickInDialog("Отправить")
        await("the failure") { ShadowToast.getTextOfLatestToast() == "Не отправилось — проверьте интернет" }
    }

    @Test
    fun journalKeepsOnePreviousFileInOrderAndClearLeavesItsMarker() {
        // This test does not launch the activity, and AppTest reset Journal.dir to null, so the
        // journal is set up here.
        Journal.init(app)
        val filler = "x".repeat(1000)
        // The 1100 lines of over 1000 characters each are enough to roll the journal over. The
        // directory then holds only current.log and previous.log.
        repeat(1100) { Journal.write("$it $filler") }
        val dir = File(app.filesDir, "logs")
        assertEquals(setOf("current.log", "previous.log"), dir.list()!!.toSet())
        // Each line's number comes right after the first double space. It must run without gaps up
        // to 1099 across both files, with the oldest lines gone.
        val numbers = Journal.read().lines().filter { filler in it }.map { it.split("  ")[1].substringBefore(" ").toInt() }
        assertTrue(numbers.first() > 0)
        assertEquals((numbers.first()..1099).toList(), numbers)
        Journal.clear()
        // After clear, only the clear marker line remains.
        assertTrue(Journal.read().trimEnd().lines().single().endsWith("=== журнал очищен ==="))
    }
}
