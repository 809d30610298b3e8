/*
 * Runs a Bluetooth LE central that scans for a peer advertising the Proto service, connects to it,
 * turns on notifications from its tx characteristic and exchanges sealed WireMessage frames,
 * writing them to its rx characteristic. The public calls, the GATT and scan callbacks and the
 * adapter broadcast all post their work onto one HandlerThread, so the per-link fields are only
 * touched there. A link moves through these steps: scan, connectGatt, MTU request, cache refresh
 * and service discovery, notification descriptor write, hello, then a matching hello_ack that sets
 * isReady and lets ordinary traffic through. Outgoing frames leave one at a time from writeQueue.
 * A 30 s watchdog and a 20 s handshake timeout tear down stuck or silent links and scan again.
 */
package com.elrino.android

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Lint's permission check is silenced for the whole class; the only missing-permission case the
 * code handles itself is the SecurityException caught around startScan.
 */
@SuppressLint("MissingPermission")
class BleClient(private val ctx: Context, private val listener: Listener) {

    /**
     * Each callback is called from code running on the worker thread, so an implementation that
     * touches UI has to switch threads itself.
     */
    interface Listener {
        fun onStatus(text: String)
        fun onAuthenticated(dev: String)
        fun onMessage(msg: WireMessage)
        fun onDisconnected()
    }

    /**
     * The thread starts when the client is built and lives until shutdown posts quitSafely.
     */
    private val thread = HandlerThread("androidconnect-ble").apply { start() }
    internal val handler = Handler(thread.looper)

    /**
     * adapter is null on hardware without Bluetooth; startScan then reports that Bluetooth is off
     * and does not retry on its own.
     */
    private val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private var running = false
    /**
     * True from a successful startScan until stopScan, onScanFailed or onAdapterOff clears it;
     * startScan and the watchdog rely on it to avoid starting a second scan.
     */
    internal var scanning = false
    private var scanStartedAt = 0L
    private var connectStartedAt = 0L
    internal var gatt: BluetoothGatt? = null
    internal var rx: BluetoothGattCharacteristic? = null
    /**
     * Written only on the worker thread but read by isReady() from any thread, hence volatile.
     */
    @Volatile private var isReady = false
    /**
     * Id of the hello sent on the current link; a hello_ack whose body differs is ignored, so an
     * ack meant for an earlier link cannot authenticate this one.
     */
    internal var helloId: String? = null
    internal var discoveryRetried = false
    internal var maxFrame = 20 // default ATT payload until the MTU is negotiated
    /**
     * True while one characteristic write is in flight; pumpWrites issues the next frame only
     * after onCharacteristicWrite clears it.
     */
    internal var writing = false
    private val writeQueue = ArrayDeque<ByteArray>()
    private val reassembler = Reassembler()
    /**
     * Message id stamped on each outgoing message's frames, kept within 16 bits.
     */
    private var outMsgId = 0

    /** Session cipher; frames are only sent and read while it is set. */
    @Volatile var crypto: CryptoBox? = null

    /**
     * Values come from System.currentTimeMillis; fail(true) sets now + 60 000, and reconnect
     * clears the map.
     */
    private val blocked = HashMap<String, Long>() // address -> retry-after millis

    /**
     * Updated on every received chunk, so the watchdog counts any inbound data as proof that the
     * link is alive.
     */
    private var lastHeardAt = 0L
    /**
     * Zero means no ping is outstanding; only a pong resets it to zero, and closeGatt does the
     * same.
     */
    private var pingSentAt = 0L

    /** True once the Mac acknowledged this link's hello. */
    fun isReady(): Boolean = isReady

    /** Start/resume a session. Idempotent and safe to call repeatedly. */
    fun start() = handler.post { startClient() }

    /** Stop scanning and drop the BLE link. */
    fun stop() = handler.post { stopClient() }

    /** Stops the client and quits the worker thread once its queued work has run. */
    fun shutdown() {
        // stop is posted before quitSafely, so stopClient still runs on the thread before it
        // exits.
        stop()
        handler.post { thread.quitSafely() }
    }

    /** Drop the current link, forget blocked addresses and rescan. */
    fun reconnect(): Boolean = handler.post {
        blocked.clear()
        closeGatt()
        stopScan()
        // Only rescans while started; after stop, reconnect just clears the blocked map and any
        // leftover link.
        if (running) startScan()
    }

    /** Queue a message for the current connection; silently dropped if no
     * authenticated link is up. Thread-safe. */
    fun send(message: WireMessage): Boolean = handler.post { sendNow(message) }

    private fun startClient() {
        // A repeated start is a no-op, so the receiver and the watchdog are registered once per
        // start/stop cycle.
        if (running) return
        running = true
        ContextCompat.registerReceiver(
            ctx,
            adapterReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The first health check runs 30 s after start, and each run schedules the next one.
        handler.postDelayed(watchdog, 30_000)
        startScan()
    }

    /** Periodic health check every 30 s: retries stuck connection attempts,
     * probes idle links, drops unresponsive ones and rotates long scans. */
    private val watchdog: Runnable = object : Runnable {
        override fun run() {
            // stopClient removes pending runs; this check covers a run that had already been
            // dequeued.
            if (!running) return
            val now = SystemClock.elapsedRealtime()
            // Only the first matching branch runs on each tick. For example, a gatt set 31 s ago
            // with no hello_ack yet hits the first branch, and a scan is not touched on that tick.
            when {
                gatt != null && !isReady && now - connectStartedAt > 30_000 -> {
                    // A connect attempt that never got its hello acknowledged —
                    // tear down to a clean state and retry.
                    status("Connection attempt stuck, retrying")
                    fail(false)
                }
                // Pings are sent from a tick, so by the next tick 30 s later 20 s have already
                // passed; one unanswered ping therefore drops the link.
                isReady && pingSentAt != 0L && now - pingSentAt > 20_000 -> {
                    status("Mac stopped responding, reconnecting")
                    fail(false)
                }
                isReady && pingSentAt == 0L && now - lastHeardAt > 60_000 -> {
                    // Idle link: probe it. A healthy peer answers pong.
                    pingSentAt = now
                    sendNow(WireMessage(type = "ping"))
                }
                // Covers cases where no delayed rescan is pending, such as a scan refused because
                // Bluetooth was off.
                gatt == null && !scanning -> startScan()
                // A scan running longer than 10 minutes is stopped and started again.
                scanning && now - scanStartedAt > 10 * 60_000 -> {
                    // Restart long-running scans with a fresh session.
                    stopScan()
                    startScan()
                }
            }
            handler.postDelayed(this, 30_000)
        }
    }

    private fun sendNow(message: WireMessage, beforeReady: Boolean = false) {
        // Messages queued before a key is set are dropped here rather than held back.
        val box = crypto ?: return // only keyed links carry traffic
        // The hello is the only message allowed before readiness; everything
        // else waits for the Mac's acknowledgement.
        val allowed = isReady || beforeReady
        if (gatt == null || !allowed || rx == null) return
        val sealed = box.seal(message.toJson().toString().toByteArray(Charsets.UTF_8), Proto.DIR_TO_MAC)
        // Wraps from 0xFFFF back to 0.
        outMsgId = (outMsgId + 1) and 0xFFFF
        // Frames are appended behind anything already queued, and pumpWrites starts sending if no
        // write is in flight.
        writeQueue.addAll(Framer.INSTANCE.frames(sealed, outMsgId, maxFrame))
        pumpWrites()
    }

    private fun stopClient() {
        if (running) {
            // Unregistering a receiver that is not registered throws, so it is attempted only when
            // start ran, and any exception is ignored.
            try {
                ctx.unregisterReceiver(adapterReceiver)
            } catch (_: Exception) {
            }
        }
        running = false
        handler.removeCallbacks(watchdog)
        stopScan()
        closeGatt()
    }

    internal fun startScan() {
        // Never scans while a GATT object exists, so at most one connection is attempted at a
        // time.
        if (!running || scanning || gatt != null) return
        val bt = adapter
        if (bt == null || !bt.isEnabled) { status("Bluetooth is off"); return }
        // Without a scanner object, the scan is retried after 5 s.
        val scanner = bt.bluetoothLeScanner ?: run {
            handler.postDelayed({ startScan() }, 5000)
            return
        }
        // Only devices advertising the Proto service UUID are reported to scanCb.
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(Proto.INSTANCE.service)).build()
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build()
        try {
            scanner.startScan(filters, settings, scanCb)
            scanning = true
            scanStartedAt = SystemClock.elapsedRealtime()
            status("Searching for Mac…")
        } catch (e: SecurityException) {
            status("Bluetooth permission missing")
            // Retries every 15 s until the permission is granted or the client is stopped.
            handler.postDelayed({ startScan() }, 15000)
        }
    }

    private fun stopScan() {
        if (!scanning) return
        // Cleared before stopping, so the flag stays false even if stopScan throws, for example
        // while the adapter is off.
        scanning = false
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCb)
        } catch (_: Exception) {
        }
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Scan callbacks arrive off the worker thread and are posted to it before touching any
            // state.
            handler.post { onFound(result.device) }
        }
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Only the first batched result is used, because onFound connects to a single device.
            results.firstOrNull()?.let { r -> handler.post { onFound(r.device) } }
        }
        override fun onScanFailed(errorCode: Int) {
            handler.post {
                scanning = false
                status("Scan failed ($errorCode), retrying")
                // scanning is reset first so the delayed startScan gets past its guard.
                handler.postDelayed({ startScan() }, 10000)
            }
        }
    }

    internal fun onFound(device: BluetoothDevice) {
        if (!running || gatt != null) return
        // A blocked address is skipped until its expiry time passes; for example, an entry set at
        // T + 60 000 is ignored for results seen before that moment.
        blocked[device.address]?.let { if (it > System.currentTimeMillis()) return }
        stopScan()
        status("Mac found, connecting…")
        connectStartedAt = SystemClock.elapsedRealtime()
        // gatt is set at once, so later scan results fail the gatt != null check, and callbacks
        // from older GATT objects fail the g != gatt checks.
        gatt = device.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
        // The 20 s limit covers everything from connecting to receiving hello_ack; the ack handler
        // and closeGatt remove it.
        handler.postDelayed(handshakeTimeout, 20_000)
    }

    /** Fires when the Mac has not acknowledged the hello in time; the address
     * is then blocked for a minute. */
    private val handshakeTimeout = Runnable {
        status("Mac did not answer — is the key the same on both devices?")
        fail(true)
    }

    internal fun fail(block: Boolean) {
        // The block needs a live gatt to read the address from; without one, nothing is recorded.
        if (block) gatt?.device?.address?.let { blocked[it] = System.currentTimeMillis() + 60_000 }
        gatt?.disconnect()
        // Teardown happens right away instead of waiting for a disconnect callback; a later
        // callback for the old object fails the g != gatt check.
        handleDisconnect()
    }

    internal fun status(text: String) {
        listener.onStatus(text)
    }

    internal fun discover(g: BluetoothGatt) {
        // Clear the cached service table through the hidden refresh() so that
        // discovery fetches the peer's current attributes; the delay gives the
        // cache time to clear before discoverServices runs.
        try {
            // The refresh method is looked up by reflection; if it is missing or throws, discovery
            // goes ahead with whatever table is cached.
            BluetoothGatt::class.java.getMethod("refresh").invoke(g)
        } catch (e: Exception) {
            Log.w("AndroidConnect", "GATT cache refresh unavailable: $e")
        }
        handler.postDelayed({
            // The link may have been replaced or closed during the 300 ms delay; if
            // discoverServices cannot be started, the link is dropped.
            if (g == gatt && !g.discoverServices()) fail(false)
        }, 300)
    }

    internal fun onAdapterOff() {
        // Read before closeGatt sets gatt to null, so listener.onDisconnected fires only if a link
        // existed.
        val hadLink = gatt != null
        scanning = false
        closeGatt()
        if (hadLink) listener.onDisconnected()
        status("Bluetooth is off")
    }

    internal fun onAdapterOn() {
        if (!running) return
        status("Bluetooth on, searching for Mac…")
        // The scan starts 1.5 s after the adapter reports on.
        handler.postDelayed({ startScan() }, 1_500)
    }

    internal fun handleDisconnect() {
        val hadLink = gatt != null
        closeGatt()
        if (hadLink) listener.onDisconnected()
        // A stopped client tears down without scanning again.
        if (running) handler.postDelayed({ startScan() }, 2000)
    }

    private fun closeGatt() {
        // Removing the timeout here covers every teardown path, so a stale timeout cannot fail the
        // next link.
        handler.removeCallbacks(handshakeTimeout)
        try { gatt?.close() } catch (_: Exception) {}
        // Every per-link field returns to its default, including the 20-byte frame size, so the
        // next link starts clean.
        gatt = null; rx = null; isReady = false; maxFrame = 20
        helloId = null; discoveryRetried = false; pingSentAt = 0L
        writeQueue.clear(); writing = false; reassembler.reset()
    }

    private val gattCb = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                // A callback from a GATT object that is no longer current closes that object and
                // changes nothing else.
                if (g != gatt) { g.close(); return@post }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    this@BleClient.status("Connected, negotiating…")
                    // If the MTU request cannot be issued, discovery goes ahead with the 20-byte
                    // default; otherwise onMtuChanged continues the setup.
                    if (!g.requestMtu(517)) discover(g)
                } else {
                    handleDisconnect()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                if (g != gatt) return@post
                // For example, an MTU of 517 gives min(514, 512) = 512 and an MTU of 185 gives
                // 182; a failed negotiation keeps 20.
                maxFrame = if (status == BluetoothGatt.GATT_SUCCESS) {
                    (mtu - 3).coerceAtMost(512)
                } else 20
                discover(g)
            }
        }

        override fun onServiceChanged(g: BluetoothGatt) {
            // The peer changed its attribute table (typically its app
            // restarted): drop the link and reconnect.
            handler.post {
                if (g != gatt) return@post
                status("Mac app restarted, reconnecting")
                fail(false)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                if (g != gatt) return@post
                val service = g.getService(Proto.INSTANCE.service)
                val tx = service?.getCharacteristic(Proto.INSTANCE.tx)
                // rx is stored even when the lookup yields null; the null then sends the code down
                // the retry path.
                rx = service?.getCharacteristic(Proto.INSTANCE.rx)
                val cccd = tx?.getDescriptor(Proto.INSTANCE.cccd)
                if (tx == null || rx == null || cccd == null) {
                    // Discovery is retried once after 1 s; a second miss blocks the address for a
                    // minute.
                    if (!discoveryRetried) {
                        discoveryRetried = true
                        this@BleClient.status("Android Connect service not found, retrying discovery…")
                        handler.postDelayed({ if (g == gatt) discover(g) }, 1000)
                    } else {
                        this@BleClient.status("Device does not expose the Android Connect service")
                        fail(true)
                    }
                    return@post
                }
                // Notifications need both the local enable and the CCCD write before the peer's tx
                // updates arrive.
                g.setCharacteristicNotification(tx, true)
                writeDescriptor(g, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            handler.post {
                if (g != gatt) return@post
                // The hello is sent only after notifications are confirmed on, so the hello_ack
                // cannot arrive unheard.
                if (status != BluetoothGatt.GATT_SUCCESS) { fail(false); return@post }
                // Notifications are on: send the hello the Mac has to acknowledge.
                val hello = WireMessage("hello", Bridge.deviceName(ctx))
                helloId = hello.id
                // beforeReady lets this one message through sendNow while isReady is still false.
                sendNow(hello, true) // special-cased: allowed before authentication
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                if (g != gatt) return@post
                // Cleared before the status check so that both the failure teardown and the next
                // pumpWrites start from an idle state.
                writing = false
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    this@BleClient.status("Write failed ($status)")
                    fail(false)
                    return@post
                }
                pumpWrites()
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // On API 33 and later the three-argument overload receives the bytes, so this returns
            // to keep each notification from being handled twice.
            if (Build.VERSION.SDK_INT >= 33) return
            // The bytes are copied before posting because the characteristic's buffer may be
            // overwritten by the next notification.
            val bytes = c.value?.copyOf() ?: return
            handler.post { if (g == gatt) onNotify(bytes) }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            val bytes = value.copyOf()
            handler.post { if (g == gatt) onNotify(bytes) }
        }
    }

    internal fun onNotify(chunk: ByteArray) {
        lastHeardAt = SystemClock.elapsedRealtime()
        // Partial chunks return here; the decryption and dispatch below run only once add yields a
        // full frame.
        val frame = reassembler.add(chunk) ?: return
        val box = crypto ?: return // no key yet — ignore
        val message = try {
            // A failure in open, the UTF-8 decoding, the JSON parsing or fromJson all land in the
            // catch below.
            WireMessage.fromJson(JSONObject(String(box.open(frame, Proto.DIR_TO_PHONE), Charsets.UTF_8)))
        } catch (e: Exception) {
            status("Could not decrypt data from Mac — keys differ")
            // A frame that will not open blocks the address for a minute instead of retrying at
            // once.
            fail(true)
            return
        }
        if (message.type == "hello_ack") {
            if (message.body != helloId) return // not the reply to our current hello
            handler.removeCallbacks(handshakeTimeout)
            isReady = true
            listener.onAuthenticated(message.dev ?: "Mac")
            return
        }
        if (message.type == "pong") {
            // A pong clears the outstanding ping whether or not the link is ready.
            pingSentAt = 0L
            return
        }
        // Any other message that arrives before authentication is dropped.
        if (isReady) listener.onMessage(message)
    }

    internal fun pumpWrites() {
        if (writing) return
        val conn = gatt ?: return
        val ch = rx ?: return
        val next = if (writeQueue.isEmpty()) null else writeQueue.removeFirst()
        val frame = next ?: return
        writing = true
        // A write the stack does not accept goes back to the front of the queue and is retried
        // after 50 ms, which keeps the frames in order.
        if (!writeCharacteristic(conn, ch, frame)) {
            writing = false
            writeQueue.addFirst(frame)
            handler.postDelayed({ pumpWrites() }, 50)
        }
    }

    private fun writeCharacteristic(g: BluetoothGatt, c: BluetoothGattCharacteristic, data: ByteArray): Boolean {
        return if (Build.VERSION.SDK_INT >= 33) {
            // API 33 and later report acceptance through a status code; older versions return a
            // boolean from the deprecated call.
            g.writeCharacteristic(c, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                c.value = data
                g.writeCharacteristic(c)
            }
        }
    }

    internal fun writeDescriptor(g: BluetoothGatt, d: BluetoothGattDescriptor, data: ByteArray) {
        // The result of the write call is not checked here; setup continues only when
        // onDescriptorWrite reports success.
        if (Build.VERSION.SDK_INT >= 33) {
            g.writeDescriptor(d, data)
        } else {
            @Suppress("DEPRECATION")
            run {
                d.value = data
                g.writeDescriptor(d)
            }
        }
    }

    /** Follows the Bluetooth adapter: drops the link when it turns off and
     * searches again when it comes back on. */
    private val adapterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The -1 default matches no branch. TURNING_OFF and OFF can both arrive, but the
            // second onAdapterOff finds no gatt and does not call onDisconnected again.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                BluetoothAdapter.STATE_ON -> handler.post { onAdapterOn() }
                BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF ->
                    handler.post { onAdapterOff() }
            }
        }
    }
}
