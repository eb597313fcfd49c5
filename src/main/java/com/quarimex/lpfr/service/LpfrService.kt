/*
 * Runs the fiscal device as an Android foreground service. Each start command posts a persistent
 * notification and, for sandbox starts, seeds config files from assets. The first accepted command
 * then starts a background thread that builds the card channel, clock, secure element, identity
 * and fiscalizer, and starts the HTTP server. The starting flag keeps a second startup from
 * running while one is in progress or has succeeded. The timer and server are shared with
 * onDestroy, which stops both.
 */
package com.quarimex.lpfr.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.quarimex.lpfr.DeviceConfig
import com.quarimex.lpfr.Fiscalizer
import com.quarimex.lpfr.Identity
import com.quarimex.lpfr.audit.AuditStore
import com.quarimex.lpfr.card.SecureElement
import com.quarimex.lpfr.card.ZcsCardChannel
import com.quarimex.lpfr.http.LpfrServer
import com.quarimex.lpfr.time.SdcClock
import com.fentavel.sdk.card.CardSlotNoEnum
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class LpfrService : Service() {

    /**
     * Runs only the periodic time sync. onDestroy calls shutdownNow on it, so this instance cannot
     * schedule on it again afterwards.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private var server: LpfrServer? = null
    private var sync: ScheduledFuture<*>? = null
    /**
     * True from the first accepted start command until startup fails or the service is destroyed.
     * While it is true, later commands only re-post the notification and seed the sandbox files.
     */
    private var starting = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every command and before any slow work, because a service launched with
        // startForegroundService must enter the foreground soon after.
        startForeground(NOTIFICATION_ID, notification())
        // Sandbox mode seeds its config from assets, before start() reads it.
        if (intent?.getBooleanExtra(EXTRA_SANDBOX, false) == true) {
            val dir = File(filesDir, "lpfr")
            seedSandbox(dir)
        }
        if (!starting) {
            starting = true
            // Startup runs off the main thread.
            Thread({
                runCatching { start() }.onFailure {
                    // Allow a later start command to retry.
                    Log.e(TAG, "L-PFR start failed", it)
                    starting = false
                }
            }, "lpfr-start").start()
        }
        // After a kill, the system recreates the service with a null intent. Sandbox seeding is
        // then skipped, but the files already in the lpfr directory remain and are used.
        return START_STICKY
    }

    private fun start() {
        val dir = File(filesDir, "lpfr")
        // Initialize the ZCS SDK; a failure is only logged and startup carries on.
        runCatching { ZcsCardChannel.initSdk() }
            .onFailure { Log.w(TAG, "ZCS SDK init failed: $it") }
        val channel = ZcsCardChannel(CardSlotNoEnum.SDK_ICC_SAM1)

        // Sync the clock from the configured time server now, and every 15 min.
        val config = DeviceConfig(File(dir, "config.json"))
        val clock = SdcClock(File(dir, "clock.json"), SystemClock::elapsedRealtime)
        // The first run has no delay. runCatching keeps an exception from escaping, which would
        // otherwise cancel every later run. A retried start replaces the sync of the failed one.
        sync?.cancel(false)
        sync = timer.scheduleWithFixedDelay({
            if (clock.needsSync()) {
                runCatching { clock.sync(config.timeServer) }
                    .onFailure { Log.w(TAG, "Time sync with ${config.timeServer} failed: $it") }
            }
        }, 0, 15, TimeUnit.MINUTES)
        val element = SecureElement(channel)

        // Serial number: "00-0000-" followed by the first 16 chars of ANDROID_ID, upper-cased.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // For example, an ANDROID_ID of a1b2c3d4e5f6a7b8 gives 00-0000-A1B2C3D4E5F6A7B8. A shorter
        // id is kept whole by take.
        val deviceSn = "00-0000-" + androidId.take(16).uppercase()
        val identity = Identity(
            mrc = deviceSn,
            softwareVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "0",
        )

        val fiscalizer = Fiscalizer(
            se = element,
            config = config,
            audit = AuditStore(File(dir, "audit")),
            lastInvoiceFile = File(dir, "last-invoice.json"),
            identity = identity,
            clock = clock,
        )
        val environment = File(dir, "environment.json")
        // The environment is read from disk on every call, so changes to environment.json apply
        // without a restart. A missing file yields an empty JSON object.
        server = LpfrServer(fiscalizer, { if (environment.exists()) JSONObject(environment.readText()) else JSONObject() })
            .also { it.start(5000, false) }
    }

    /** Copy the bundled LPFR sandbox configuration into the service directory. */
    private fun seedSandbox(dir: File) {
        dir.mkdirs()
        for (name in listOf("config.json", "environment.json")) {
            val target = File(dir, name)
            // Files that already exist are left untouched, so a later sandbox start never
            // overwrites a config that has since been changed.
            if (target.exists()) continue
            assets.open("lpfr-sandbox/$name").use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
        }
    }

    override fun onDestroy() {
        // Cancels the scheduled sync before the server stops.
        timer.shutdownNow()
        server?.stop()
        server = null
        // Reset so that a new start command on a fresh start can launch startup again.
        starting = false
        super.onDestroy()
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same id is allowed, so running this
            // on every start command is harmless.
            nm?.createNotificationChannel(NotificationChannel(CHANNEL, "Fiskalni uređaj", NotificationManager.IMPORTANCE_LOW))
        }
        // Builders before API 26 take no channel id.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else Notification.Builder(this)
        return b.setContentTitle("L-PFR radi")
            .setContentText("Fiskalni uređaj je spreman")
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "Lpfr"
        private const val CHANNEL = "lpfr"
        private const val NOTIFICATION_ID = 1560
        private const val EXTRA_SANDBOX = "sandbox"

        /**
         * Uses startForegroundService on API 26 and later, which requires the startForeground call
         * at the top of onStartCommand.
         */
        fun start(context: Context, sandbox: Boolean = false) {
            val intent = Intent(context, LpfrService::class.java)
                .putExtra(EXTRA_SANDBOX, sandbox)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }
    }
}
