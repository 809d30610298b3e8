/*
 * Holds process-wide state: one lazily created SecureStore and Outbox, plus StateFlows the UI
 * observes for status, the recent log, the queue size and link state. enqueue is the single path
 * into the outbox; it adds the message, refreshes pending, logs it and fires onOutboxChanged so a
 * listener can react. startService runs only once Bluetooth permissions and a shared key exist,
 * and unpair undoes pairing by stopping the service before wiping the key, the queue and stored
 * state.
 */
package com.elrino.android

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Process-wide glue: the secure store, a shared outbox, observable service state
 * for the UI, and the permission / service helpers.
 */
object Bridge {

    @Volatile private var store: SecureStore? = null
    @Volatile private var outbox: Outbox? = null

    val status = MutableStateFlow("Not running")
    val log = MutableStateFlow<List<String>>(emptyList())
    /**
     * Current Outgoing queue size
     */
    val pending = MutableStateFlow(0)

    /**
     * connected is true if either transport is up; the default Link() has everything false, which
     * unpair uses as the reset value.
     */
    data class Link(val running: Boolean = false, val mac: String? = null, val wifi: Boolean = false, val ble: Boolean = false) {
        val connected get() = wifi || ble
    }
    val link = MutableStateFlow(Link())

    fun store(context: Context): SecureStore =
        store ?: synchronized(this) { store ?: SecureStore(context.applicationContext).also { store = it } }

    /**
     * Persisted queue, created once and shared.
     * The lock keeps two threads from creating it at the same time.
     */
    fun outbox(context: Context): Outbox =
        outbox ?: synchronized(this) {
            // store(context) locks on the same object while this lock is held; Kotlin's
            // synchronized is reentrant, so the nested call does not deadlock.
            outbox ?: Outbox(
                store(context),
                File(context.applicationContext.filesDir, "outbox.bin"),
            ).also { outbox = it }
        }

    /**
     * offerClip records the text it sends here, and markClipFromMac records text received from the
     * Mac, so the same text is not queued again.
     */
    @Volatile var lastClipText: String? = null
    @Volatile var lastClipSetAt = 0L
    fun markClipFromMac(text: String) { lastClipText = text; lastClipSetAt = SystemClock.elapsedRealtime() }

    fun offerClip(context: Context, text: String?): Boolean {
        // For example, offering "hi" twice queues one message; null or blank text returns false
        // and leaves lastClipText unchanged.
        if (text.isNullOrBlank() || text == lastClipText) return false
        lastClipText = text
        enqueue(context,WireMessage("clip", text))
        return true
    }

    fun log(line: String) {
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // Newest entries go first and the list keeps 100 lines, so the 101st entry drops the
        // oldest.
        log.update { (listOf("$stamp  $line") + it).take(100) }
        Log.i("AndroidConnect", line)
    }

    /**
     * Adds a message to the outbox queue.
     */
    fun enqueue(context: Context, message: WireMessage, repeated: Boolean = false) {
        val out = outbox(context)
        out.add(message)
        // pending is read back from the outbox after the add, so it shows the real queue size
        // rather than a local count.
        pending.value = out.size()
        if (!repeated)
            log("Queued ${message.type}${message.from?.let { " from $it" } ?: ""}")
        // The callback runs on the caller's thread, after the message is stored.
        onOutboxChanged?.invoke()

    }

    fun deviceName(context: Context): String {
        // Any failure reading the setting counts as no name, so the Build values below are used.
        val global = try {
            Settings.Global.getString(context.contentResolver, "device_name")
        } catch (e: Exception) {
            null
        }

        if (!global.isNullOrBlank()) return global

        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // For example, "Google" with "Pixel 7" gives "Google Pixel 7", but a model that already
        // starts with the manufacturer, ignoring case, is returned alone.
        return if (model.startsWith(manufacturer, true)) model else "$manufacturer $model"
    }


    /**
     * Invoked after a message has been queued.
     */
    @Volatile var onOutboxChanged: (() -> Unit)? = null

    // ---------- permissions -------------------
    fun requiredPermissions(): Array<String> = buildList {
        add(Manifest.permission.RECEIVE_SMS)
        add(Manifest.permission.READ_SMS)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_CALL_LOG)
        add(Manifest.permission.READ_CONTACTS)
        // To end an incoming call on demand.
        add(Manifest.permission.ANSWER_PHONE_CALLS)
        // These branches match hasBluetoothPermissions: Bluetooth scan and connect from API 31,
        // fine location before that.
        if (Build.VERSION.SDK_INT >= 31) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }.toTypedArray()

    fun hasBluetoothPermissions(context: Context): Boolean {
        val needed = if (Build.VERSION.SDK_INT >= 31) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return needed.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    // ---------- service control ------
    fun startService(context: Context, action: String? = null) {
        // Without both requirements it returns quietly; if startForegroundService throws, the
        // error is logged and not passed to the caller.
        if (!hasBluetoothPermissions(context) || store(context).sharedKey == null) return
        try {
            val intent = Intent(context, BridgeService::class.java).setAction(action)
            context.startForegroundService(intent)
        } catch (e: Exception) {
            Log.w("AndroidConnect", "Could not start service", e)
        }
    }

    fun stopService(context: Context) {
        context.stopService(Intent(context, BridgeService::class.java))
    }

    fun unpair(context: Context) {
        // The service is stopped before the key is cleared, so it does not keep running without a
        // key.
        stopService(context)
        val s = store(context)
        s.enabled = false
        s.sharedKey = null
        outbox(context).clear()
        pending.value = 0
        context.getSharedPreferences("sms_sync", Context.MODE_PRIVATE).edit().clear().apply()
        link.value = Link()
        status.value = "Not paired"
        log("Unpaired — key deleted")
    }
}
