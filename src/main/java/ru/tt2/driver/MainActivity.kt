/*
 * This activity is the driver's only screen. It logs in by phone when no executor id is stored,
 * turns the shift on and off, and shows the free orders and the one active order. Going on shift
 * follows a fixed chain: fine location, then background location on Android 10 and later, then the
 * battery exemption, and only then startShift. refresh() ties the screen together: it rebuilds the
 * status line from TrackingService state, reloads the order list and calls renderActive, which
 * stores the fetched order in `active` for advanceOrder and openNavigator to read. A long press on
 * the status opens the journal, which can then be sent or shared.
 */
package ru.tt2.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Executor id read from Prefs. onCreate and onResume treat zero or below as not logged in.
     */
    var eid = 0
    /**
     * Last order fetched by renderActive. advanceOrder and openNavigator do nothing while it is
     * null.
     */
    private var active: JSONObject? = null

    lateinit var status: TextView
    private lateinit var shiftBtn: Button
    private lateinit var orderCard: LinearLayout
    private lateinit var orderText: TextView
    private lateinit var actionBtn: Button
    private lateinit var navBtn: Button
    private lateinit var list: LinearLayout

    // --- Разрешения ---

    private val askPerms: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true)
            // Only the fine-location result is checked. The coarse result does not change the
            // outcome.
            askBackground()
        else
            toast("Без доступа к геопозиции работа на линии невозможна")
    }

    /**
     * A denial ends the chain with a toast, so the shift is not started.
     */
    private val askBg: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) askBatteryExemption()
        else toast("Разрешите «Всегда», иначе трек прервётся при закрытом экране")
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        setContentView(R.layout.activity_main)

        // Views must be bound before refresh runs, because refresh writes status and shiftBtn, and
        // lateinit fields throw if read unset.
        status = findViewById(R.id.status)
        shiftBtn = findViewById(R.id.shift)
        orderCard = findViewById(R.id.orderCard)
        orderText = findViewById(R.id.orderText)
        actionBtn = findViewById(R.id.action)
        navBtn = findViewById(R.id.nav)
        list = findViewById(R.id.list)

        Journal.init(this)

        eid = Prefs.executorId(this)
        // With no stored id the login dialog shows and nothing is loaded until login.
        if (eid <= 0) askPhone() else refresh()

        shiftBtn.setOnClickListener { toggleShift() }
        // Долгое нажатие на статус открывает журнал работы.
        status.setOnLongClickListener { showJournal(); true }
        actionBtn.setOnClickListener { advanceOrder() }
        navBtn.setOnClickListener { openNavigator() }
    }

    /**
     * This re-runs each time the activity returns, for example from the permission or battery
     * settings screens. On first launch, onCreate and onResume both call refresh.
     */
    override fun onResume() {
        super.onResume()
        if (eid > 0) refresh()
    }

    /**
     * The dialog cannot be cancelled and has only a login button. It is prefilled with the stored
     * phone, and the input is normalized before loginByPhone runs in lifecycleScope.
     */
    fun askPhone() {
        val input = EditText(this).apply {
            hint = "+7 927 000-00-00"
            inputType = android.text.InputType.TYPE_CLASS_PHONE
            setText(Prefs.phone(this@MainActivity))
        }
        AlertDialog.Builder(this)
            .setTitle("Вход водителя")
            .setMessage("Номер телефона, на который оформлен профиль")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("Войти") { _, _ ->
                val phone = normPhone(input.text.toString())
                lifecycleScope.launch { loginByPhone(this@MainActivity, phone) }
            }
            .show()
    }

    // --- Журнал работы ---

    private fun showJournal() {
        // Shows the last 80 journal entries in monospaced, selectable text inside a ScrollView.
        val view = TextView(this).apply {
            text = Journal.tail(80)
            setTextSize(11f)
            setTextIsSelectable(true)
            setPadding(28, 20, 28, 20)
            typeface = Typeface.MONOSPACE
        }
        AlertDialog.Builder(this)
            .setTitle("Журнал работы")
            .setView(ScrollView(this).apply { addView(view) })
            .setPositiveButton("Отправить") { _, _ -> reportProblem() }
            .setNeutralButton("Поделиться") { _, _ -> shareJournal() }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    // Водитель описывает проблему, к ней прилагается техническая информация.
    private fun reportProblem() {
        val input = EditText(this).apply {
            hint = "Что случилось?"
        }
        AlertDialog.Builder(this)
            .setTitle("Сообщить о проблеме")
            .setMessage(
                "Отправим техническую информацию и последние записи работы " +
                "приложения. Личных данных в них нет."
            )
            .setView(input)
            .setPositiveButton("Отправить") { _, _ ->
                val what = input.text.toString().ifBlank { "без описания" }
                // Calls the two-argument reportProblem overload, not this method. Blank input
                // becomes a fixed placeholder text.
                lifecycleScope.launch { reportProblem(this@MainActivity, what) }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /** Последние записи logcat по тегам приложения. */
    fun collectLog(): String = try {
        // -d dumps and exits, -t 400 keeps the last 400 lines, and the filters keep everything
        // from tt-track and tt-esl plus AndroidRuntime errors and silence all other tags.
        val p = Runtime.getRuntime().exec(
            arrayOf("logcat", "-d", "-t", "400", "-v", "time",
                "tt-track:V", "tt-esl:V", "AndroidRuntime:E", "*:S")
        )
        // The text is capped at its last 180,000 characters. finally destroys the process even if
        // the read throws.
        try { p.inputStream.bufferedReader().readText().takeLast(180_000) } finally { p.destroy() }
    } catch (e: Exception) {
        "лог собрать не удалось: ${e.message}"
    }

    private fun shareJournal() {
        try {
            val file = Journal.exportFile(this)
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws, which the catch turns into a toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Журнал 2TT Водитель")
                // Without this flag the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, "Отправить журнал"))
        } catch (e: Exception) {
            toast("Не получилось: ${e.message}")
        }
    }

    // --- Смена ---

    private fun toggleShift() {
        // TrackingService.running decides the direction, not the stored shift flag. The service
        // stops and the flag is cleared before the server is told.
        if (TrackingService.running) {
            TrackingService.stop(this)
            Prefs.setOnShift(this, false)
            // Ошибка запроса не отменяет уход с линии.
            lifecycleScope.launch {
                runCatching { withContext(Dispatchers.IO) { stopShiftOnline(this@MainActivity) } }
                // refresh runs after the network call, whatever its outcome.
                refresh()
            }
        } else {
            ensurePermissions()
        }
    }

    private fun ensurePermissions() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        // If fine location is already granted the request is skipped. Otherwise the askPerms
        // callback continues the chain.
        if (fine == PackageManager.PERMISSION_GRANTED) askBackground()
        else askPerms.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ))
    }

    private fun askBackground() {
        // Background location is a separate permission only from API 29. Below that, fine location
        // is enough and the chain goes straight to the battery step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val bg = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            if (bg != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder(this)
                    .setTitle("Доступ в фоне")
                    .setMessage("Чтобы диспетчер видел машину при выключенном экране, выберите «Разрешить всегда».")
                    .setPositiveButton("Дальше") { _, _ ->
                        askBg.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }.show()
                // The chain resumes in the askBg callback. Without this return, the shift would
                // start before the user answers.
                return
            }
        }
        askBatteryExemption()
    }

    // Просим исключение из оптимизации батареи; смена стартует в любом случае.
    private fun askBatteryExemption() {
        val pm = getSystemService(PowerManager::class.java)
        // When the app is already exempt, no dialog is shown.
        if (pm.isIgnoringBatteryOptimizations(packageName)) { startShift(); return }
        AlertDialog.Builder(this)
            .setTitle("Работа без сна")
            .setMessage(
                "Разрешите приложению работать без ограничений батареи — " +
                "иначе система усыпит трекинг посреди смены."
            )
            .setPositiveButton("Настроить") { _, _ ->
                runCatching {
                    // runCatching keeps a missing settings screen from blocking the start.
                    // startShift runs right away and does not wait for the settings result.
                    startActivity(Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")
                    ))
                }
                startShift()
            }
            .setNegativeButton("Потом") { _, _ -> startShift() }
            .show()
    }

    private fun startShift() {
        // Passes eid and the stored active order id, which may be null, to the service.
        TrackingService.start(this, eid, Prefs.activeOrder(this))
        Prefs.setOnShift(this, true)
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { startShiftOnline(this@MainActivity) } }
            refresh()
        }
    }

    // --- Лента и статус ---

    fun refresh() {
        val running = TrackingService.running
        val sent = TrackingService.lastSentAt
        // A lastSentAt of 0 counts as nothing sent yet. Example: sent 30 s ago gives age 30 and
        // "связь есть"; sent 120 s ago gives "нет связи 120 с".
        status.text = when {
            !running -> "Не на линии"
            sent == 0L -> "На линии · позиция ещё не ушла"
            else -> {
                val age = (System.currentTimeMillis() - sent) / 1000
                if (age < 90) "На линии · связь есть" else "На линии · нет связи ${age} с"
            }
        }
        shiftBtn.text = if (running) "Сойти с линии" else "Выйти на линию"

        // A failed fetch and an empty list both end in the same placeholder. renderActive runs
        // either way.
        lifecycleScope.launch {
            val orders: JSONArray? = runCatching {
                withContext(Dispatchers.IO) { fetchAvailableOrders() }
            }.getOrNull()
            renderActive()
            list.removeAllViews()
            if (orders == null || orders.length() == 0) {
                list.addView(TextView(this@MainActivity).apply {
                    text = if (running) "Свободных заказов нет" else "Выйдите на линию"
                    setPadding(0, 24, 0, 0)
                })
                return@launch
            }
            for (i in 0 until orders.length()) list.addView(orderRow(orders.getJSONObject(i)))
        }
    }

    private fun orderRow(o: JSONObject): View {
        // Only the first segment is read. A missing segment or address shows "—".
        val seg = o.optJSONObject("payload")?.optJSONArray("segments")?.optJSONObject(0)
        val from = seg?.optJSONObject("from")?.optString("addr", "—") ?: "—"
        val to = seg?.optJSONObject("to")?.optString("addr", "—") ?: "—"
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(28, 24, 28, 24)
            setBackgroundResource(R.drawable.card)
            addView(TextView(context).apply {
                text = "${o.optInt("price")} ₽"
                textSize = 22f
            })
            addView(TextView(context).apply { text = "$from → $to" })
            addView(Button(context).apply {
                text = "Взять заказ"
                // optInt returns 0 when the id key is missing.
                setOnClickListener { take(o.optInt("id")) }
            })
        }
    }

    private fun take(orderId: Int) {
        // Nothing here refreshes the screen after taking an order.
        lifecycleScope.launch { takeOrder(this@MainActivity, orderId) }
    }

    // --- Активный заказ ---

    private fun renderActive() {
        val id = Prefs.activeOrder(this)
        // With no stored order id the card is hidden and `active` is left unchanged.
        if (id == null) { orderCard.visibility = View.GONE; return }
        // The card shows before the fetch finishes. If the fetch fails, it keeps its earlier text
        // and `active` keeps its earlier value.
        orderCard.visibility = View.VISIBLE
        lifecycleScope.launch {
            val o = runCatching {
                withContext(Dispatchers.IO) { fetchOrder(id) }
            }.getOrNull() ?: return@launch
            active = o
            val seg = o.optJSONObject("payload")?.optJSONArray("segments")?.optJSONObject(0)
            val from = seg?.optJSONObject("from")?.optString("addr") ?: ""
            val to = seg?.optJSONObject("to")?.optString("addr") ?: ""
            orderText.text = "Заказ №$id · ${o.optInt("price")} ₽\n$from\n→ $to"
            // The label names the step advanceOrder will request. Any other status shows
            // "Обновить".
            actionBtn.text = when (o.optString("status")) {
                "assigned" -> "Выехал к клиенту"
                "enroute" -> "Клиент в машине"
                "onboard" -> "Завершить поездку"
                else -> "Обновить"
            }
        }
    }

    // Переводит активный заказ в следующий статус.
    private fun advanceOrder() {
        val o = active ?: return
        // Example: status "enroute" gives next "onboard". "done" and any unknown status return
        // without a request.
        val next = when (o.optString("status")) {
            "assigned" -> "enroute"
            "enroute" -> "onboard"
            "onboard" -> "done"
            else -> return
        }
        // Calls the three-argument top-level advanceOrder, not this method.
        lifecycleScope.launch { advanceOrder(o, next, this@MainActivity) }
    }

    private fun openNavigator() {
        val o = active ?: return
        val from = o.optJSONObject("payload")?.optJSONArray("segments")
            ?.optJSONObject(0)?.optJSONObject("from")?.optString("addr")?.ifEmpty { null } ?: return
        // A geo URI with 0,0 and a query asks a maps app to search for the encoded address.
        val geo = Uri.parse("geo:0,0?q=${Uri.encode(from)}")
        // If no app handles the URI, the failure is caught and shown as a toast.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, geo)) }
            .onFailure { toast("Навигатор не найден") }
    }

    private fun normPhone(raw: String): String {
        // Example: "8 (927) 000-00-00" gives digits "89270000000", then "79270000000", then
        // "+79270000000". Input without 7 or 8 gets a 7 in front, and empty input becomes "+7".
        var s = raw.filter { it.isDigit() }
        if (s.startsWith("8")) s = "7" + s.drop(1)
        if (!s.startsWith("7")) s = "7$s"
        return "+$s"
    }

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
