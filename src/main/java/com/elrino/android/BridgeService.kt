/*
 * Once a shared key is stored, this builds one CryptoBox, gives it to a Bluetooth client and a
 * Wi-Fi client, and receives both clients' events as their listener. Outgoing messages wait in
 * Bridge's outbox. A start, an outbox change or a new link posts flush to one handler thread,
 * which sends over Wi-Fi when ready, otherwise over Bluetooth. Incoming messages go by type to the
 * clipboard, the Wi-Fi client, CallTracker or Mirror. Link state, status and the pending count are
 * published through Bridge's flows.
 */
package com.elrino.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import kotlinx.coroutines.flow.update

/**
 * Foreground service that runs both links to the Mac, drains the outbox over whichever is ready
 * and acts on what the Mac sends.
 */
class BridgeService : Service(), BleClient.Listener, WifiClient.Listener {

    private lateinit var ble: BleClient
    private lateinit var wifi: WifiClient
    private lateinit var clipboard: ClipboardManager
    /**
     * Set only after ble, wifi and clipboard are assigned, so onStartCommand and onDestroy can
     * tell whether onCreate stopped early and left those lateinit fields unset.
     */
    private var started = false

    /** Flushes run here one at a time, so a flush never runs inside another. */
    private val flushThread = HandlerThread("androidconnect-flush").apply { start() }
    private val flushHandler = Handler(flushThread.looper)

    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        // Only the first item's text is offered; an empty clip or an item without text passes
        // null.
        Bridge.offerClip(this, clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The notification goes up before the key check, so startForeground runs even when the
        // service then stops itself.
        showNotification()
        // Without a shared key there is nothing to link with.
        val key = Bridge.store(this).sharedKey ?: run { stopSelf(); return }
        val box = CryptoBox(key)
        ble = BleClient(this, this).also { it.crypto = box }
        wifi = WifiClient(this, this).also { it.setCrypto(box) }
        clipboard = getSystemService(ClipboardManager::class.java)!!
        // Registered before the clients start, so any outbox change from then on triggers a flush.
        Bridge.onOutboxChanged = { flush() }
        Bridge.link.value = Bridge.Link(running = true)
        started = true
        ble.start()
        wifi.start()
        clipboard.addPrimaryClipChangedListener(clipListener)
        Bridge.log("Service started")
        // Sends whatever was already queued before the service started.
        flush()
    }

    private fun showNotification() {
        val name = getString(R.string.app_name)
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("bridge", name, NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "bridge")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(name)
            .setOngoing(true)
            .build()
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (started && intent?.action == "reconnect") {
            ble.reconnect()
            wifi.reconnect()
        }
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then reads the stored key again.
        return START_STICKY
    }

    override fun onDestroy() {
        if (started) {
            clipboard.removePrimaryClipChangedListener(clipListener)
            Bridge.onOutboxChanged = null
            ble.shutdown()
            wifi.shutdown()
        }
        // Runs after both clients have shut down; quitSafely lets flushes that are already due
        // finish before the thread ends.
        flushThread.quitSafely()
        Bridge.link.value = Bridge.Link()
        Bridge.status.value = "Not running"
        super.onDestroy()
    }

    private fun flush() {
        flushHandler.post {
            val outbox = Bridge.outbox(this)
            // Iterates a snapshot, so the remove and enqueue calls in the loop never change the
            // list being walked. Once neither link is ready the loop stops and the rest stays
            // queued.
            for (message in outbox.snapshot()) {
                if (!wifi.isReady() && !ble.isReady()) break
                // Removed before sending, so a failed send re-enqueues the message with repeated =
                // true. For example, with three messages and only Bluetooth up, each goes over
                // Bluetooth, and any failure waits in the outbox for a later flush.
                outbox.remove(message.id)
                val sent = if (wifi.isReady()) wifi.send(message) else ble.send(message)
                if (!sent) Bridge.enqueue(this, message, repeated = true)
            }
            // Published once per flush, after any removals and re-enqueues.
            Bridge.pending.value = outbox.size()
        }
    }

    // ---------- link events ----------
    override fun onStatus(text: String) {
        Bridge.status.value = text
    }

    override fun onAuthenticated(dev: String) {
        // update copies the current Link, so the Wi-Fi flag keeps its value while the Bluetooth
        // side changes.
        Bridge.link.update { it.copy(mac = dev, ble = true) }
        Bridge.log("Linked to $dev over Bluetooth")
        // A new link sends whatever waited while no link was ready.
        flush()
    }

    override fun onWifiReady(macName: String) {
        Bridge.link.update { it.copy(mac = macName, wifi = true) }
        Bridge.log("Linked to $macName over Wi-Fi")
        flush()
    }

    override fun onDisconnected() {
        // Only the flag is cleared; the stored Mac name stays.
        Bridge.link.update { it.copy(ble = false) }
    }

    override fun onWifiLost() {
        Bridge.link.update { it.copy(wifi = false) }
    }

    /** Messages from the Mac, from either link. */
    override fun onMessage(msg: WireMessage) {
        // A "clip" or "wifi" message without a body does nothing.
        when (msg.type) {
            "clip" -> msg.body?.let { text ->
                Bridge.markClipFromMac(text)
                // markClipFromMac runs before setPrimaryClip, whose change notice reaches
                // clipListener and Bridge.offerClip.
                clipboard.setPrimaryClip(ClipData.newPlainText("Mac", text))
            }
            "wifi" -> msg.body?.let { wifi.setOffer(it) }
            "decline" -> CallTracker.decline(this, msg.ref)
            "mirror" -> Mirror.INSTANCE.prepareAsync(this) { result -> Bridge.enqueue(this, WireMessage("mirror", result)) }
            "mirror_stop" -> Mirror.INSTANCE.stop(this)
            else -> Bridge.log("Ignored ${msg.type} from Mac")
        }
    }
}
