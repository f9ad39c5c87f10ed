/*
 * Runs a driver's shift as a foreground location service. Fused location fixes arrive on the main
 * looper, are filtered by accuracy, and go into a bounded concurrent deque. A coroutine loop on
 * the IO dispatcher drains the deque every POST_EVERY_MS and hands each batch to Api.pushTrack. A
 * START intent carries the executor id and an optional order, and a system restart with no action
 * reads both from Prefs. STOP clears running, launches one last flush, then releases the location
 * subscription, wake lock and notification, and onDestroy cancels the scope.
 */
package ru.tt2.driver

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.util.concurrent.ConcurrentLinkedDeque

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Фоновая передача геопозиции водителя.
 *
 * Точки копятся на устройстве и уходят пачками каждые 30 с.
 * Нет точек дольше минуты — переподписка на геолокацию.
 */
class TrackingService : Service() {

    companion object {
        const val CHANNEL = "tt_shift"
        const val NOTIF_ID = 42
        const val EXTRA_EID = "eid"
        const val EXTRA_ORDER = "order"
        const val ACTION_START = "ru.tt2.driver.START"
        const val ACTION_STOP = "ru.tt2.driver.STOP"

        private const val POST_EVERY_MS = 30_000L
        private const val INTERVAL_MS = 8_000L
        private const val FASTEST_MS = 4_000L
        /**
         * Both the location callback and the failed-send path trim to this size by dropping points
         * from the head, which holds the oldest ones.
         */
        private const val MAX_QUEUE = 450              // ~1 час при 8 с, от переполнения

        // статус смены
        @Volatile var running = false
            private set
        /**
         * Set only after pushTrack returns without throwing, so it stays 0 until the first batch
         * is accepted.
         */
        @Volatile var lastSentAt = 0L
            private set

        /**
         * Uses startForegroundService, so the service must call startForeground soon;
         * onStartCommand does that before anything else. A null orderId omits the extra, and
         * onStartCommand then reads the default -1 and turns it into null.
         */
        fun start(ctx: Context, eid: Int, orderId: Int? = null) {
            val i = Intent(ctx, TrackingService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_EID, eid)
                orderId?.let { putExtra(EXTRA_ORDER, it) }
            }
            ctx.startForegroundService(i)
        }

        /**
         * Plain startService is enough here, because onStartCommand still posts the notification
         * before it handles the stop.
         */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, TrackingService::class.java).apply { action = ACTION_STOP })
        }
    }

    /**
     * Catches uncaught exceptions from coroutines in scope; with the SupervisorJob below, one
     * failed child does not cancel the others.
     */
    private val errors = CoroutineExceptionHandler { _, e ->
        Log.e("tt-track", "ошибка в фоне", e)
        Journal.write("ОШИБКА в фоне: ${e::class.simpleName}: ${e.message}")
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + errors)
    private lateinit var fused: FusedLocationProviderClient
    private val queue = ConcurrentLinkedDeque<TrackPoint>()
    private var wakeLock: PowerManager.WakeLock? = null
    private var sender: Job? = null
    private var eid: Int = 0
    private var orderId: Int? = null
    /**
     * Starts at construction, so the staleness check counts from service creation until the first
     * accepted fix.
     */
    @Volatile private var lastPointAt = System.currentTimeMillis()

    override fun onCreate() {
        super.onCreate()
        Journal.init(this)
        Journal.write("сервис создан")
        fused = LocationServices.getFusedLocationProviderClient(this)
        createChannel()
    }

    /**
     * Every start, including STOP and the missing-id path, posts the notification first to meet
     * the foreground deadline. A repeated START runs requestUpdates and startSender again;
     * startSender cancels the old loop and acquireWakeLock skips a lock already held.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundCompat()
        when (intent?.action) {
            ACTION_STOP -> { shutdown(); return START_NOT_STICKY }
            ACTION_START -> {
                eid = intent.getIntExtra(EXTRA_EID, Prefs.executorId(this))
                // Ids of zero or below mean no order, so the default -1 becomes null.
                orderId = intent.getIntExtra(EXTRA_ORDER, -1).takeIf { it > 0 }
            }
            else -> {
                // перезапуск системой (START_STICKY) — поднимаем с сохранёнными данными
                eid = Prefs.executorId(this)
                orderId = Prefs.activeOrder(this)
            }
        }
        // START_NOT_STICKY here keeps the system from restarting the service when there is still
        // no id.
        if (eid <= 0) {
            Log.w("tt-track", "нет executor_id — сервис останавливается")
            stopSelf()
            return START_NOT_STICKY
        }
        acquireWakeLock()
        requestUpdates()
        startSender()
        running = true
        // Same NOTIF_ID, so the first notification is replaced with text that reflects orderId.
        startForegroundCompat() // обновляем уведомление: заказ уже известен
        Log.i("tt-track", "смена запущена: eid=$eid order=$orderId")
        Journal.write("смена запущена: водитель $eid, заказ ${orderId ?: "нет"}, флаги=$flags startId=$startId")
        return START_STICKY
    }

    private fun startForegroundCompat() {
        // Request codes 0 and 1 keep the two PendingIntents distinct; the stop action sends
        // ACTION_STOP back through onStartCommand.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this, 1, Intent(this, TrackingService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Вы на линии")
            .setContentText(if (orderId != null) "Заказ №$orderId — трек передаётся" else "Ждём заказы, позиция передаётся")
            .setSmallIcon(R.drawable.ic_car)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(0, "Сойти с линии", stopIntent)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
        // From API 34 the location foreground-service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIF_ID, notif, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIF_ID, notif)
    }

    @SuppressLint("MissingPermission") // отсутствие разрешения ловится ниже
    private fun requestUpdates() {
        // Balanced power, about one fix every 8 s, and never faster than one every 4 s.
        val req = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, INTERVAL_MS)
            .setMinUpdateIntervalMillis(FASTEST_MS)
            .setWaitForAccurateLocation(false)
            .build()
        try {
            // Callbacks run on the main thread while flushInner polls on IO, which is why the
            // queue is a concurrent deque.
            fused.requestLocationUpdates(req, callback, mainLooper)
        } catch (e: SecurityException) {
            Log.e("tt-track", "нет разрешения на геолокацию", e)
            Journal.write("ОТКАЗ: нет разрешения на геолокацию")
            stopSelf()
        }
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(res: LocationResult) {
            val loc = res.lastLocation ?: return
            // A fix reporting 150 m accuracy is ignored and does not update lastPointAt, so only
            // accepted points hold off the resubscribe.
            if (loc.accuracy > 120f) return // слишком грубые точки отбрасываем
            if (queue.size >= MAX_QUEUE) queue.poll() // самые старые точки долой
            queue.add(TrackPoint(loc.latitude, loc.longitude,
                if (loc.hasSpeed()) loc.speed else 0f, loc.accuracy))
            lastPointAt = System.currentTimeMillis()
            Prefs.saveLastLocation(this@TrackingService, loc.latitude, loc.longitude)
        }
    }

    private fun startSender() {
        sender?.cancel()
        sender = scope.launch {
            while (isActive) {
                // Waits before flushing, so the first send happens about 30 s after start.
                delay(POST_EVERY_MS)
                flush()
            }
        }
    }

    /** Обёртка: исключение не должно обрывать цикл отправки —
     *  журналим и живём дальше. */
    private suspend fun flush() = try { flushInner() } catch (e: Throwable) {
        Log.e("tt-track", "отправка упала", e)
        Journal.write("отправка упала: ${e::class.simpleName}: ${e.message}")
    }

    private suspend fun flushInner() {
        // самоисцеление: точек давно нет — переподписываемся
        val stale = System.currentTimeMillis() - lastPointAt
        // Fires only when no point has arrived for over 60 s. lastPointAt starts at construction, so
        // the first check at 30 s can't fire. lastPointAt isn't reset here, so this repeats every 30
        // s until a point arrives. The final flush after going off the line doesn't subscribe again.
        if (queue.isEmpty() && stale > 60_000 && running) {
            Log.w("tt-track", "точек нет — переподписываюсь на геолокацию")
            Journal.write("точек нет дольше минуты — переподписка на геолокацию")
            // перед повторной подпиской снимаем старую
            withContext<Unit>(Dispatchers.Main) {
                try { fused.removeLocationUpdates(callback) } catch (_: Exception) {}
                requestUpdates()
            }
        }
        if (queue.isEmpty()) return
        val batch = ArrayList<TrackPoint>(queue.size)
        // Polls until the deque is empty, so fixes added while draining can join this batch.
        while (true) { batch.add(queue.poll() ?: break) }
        try {
            // A null orderId is looked up from Prefs at send time, not at start.
            withContext(Dispatchers.IO) { Api.pushTrack(eid, orderId ?: Prefs.activeOrder(this@TrackingService), batch) }
            lastSentAt = System.currentTimeMillis()
            Journal.write("отправлено точек: ${batch.size}")
        } catch (e: Exception) {
            Log.w("tt-track", "отправка не прошла: ${e.message}")
            Journal.write("отправка не прошла (${batch.size} точек в очереди): ${e.message}")
            // The failed batch goes back to the head of the queue, oldest first, so the next cycle
            // sends it again ahead of the fixes that came meanwhile.
            for (p in batch.asReversed()) queue.addFirst(p)
            // For example, 440 failed points put back plus 20 new ones make 460, and the 10 oldest
            // are dropped.
            while (queue.size > MAX_QUEUE) queue.poll()
        }
    }

    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "2tt:shift").apply {
            // Not reference-counted, so one release frees the lock however many times acquire ran;
            // the 12-hour timeout releases it even if no release call comes.
            setReferenceCounted(false)
            acquire(12 * 60 * 60 * 1000L) // страховка на 12 ч
        }
    }

    private fun shutdown() {
        Journal.write("сход с линии по команде")
        // Cleared before the final flush so that flushInner does not subscribe to location again.
        running = false
        // The final flush is launched without waiting for it, outside the scope's job, so the
        // cancel in onDestroy doesn't stop it.
        scope.launch(NonCancellable) { flush() }          // допередаём очередь
        try { fused.removeLocationUpdates(callback) } catch (_: Exception) {}
        wakeLock?.let { if (it.isHeld) it.release() }
        // Stops the periodic loop; the final flush launched above is a separate coroutine.
        sender?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createChannel() {
        // IMPORTANCE_LOW keeps the shift notification silent; the channel is created on every
        // onCreate.
        val ch = NotificationChannel(CHANNEL, "Смена", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Показывает, что вы на линии и позиция передаётся"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // running is still true only when the service dies without shutdown having run.
        Journal.write(if (running) "СЕРВИС УБИТ СИСТЕМОЙ (не по команде)" else "сервис остановлен")
        running = false
        scope.cancel()
        wakeLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }
}
