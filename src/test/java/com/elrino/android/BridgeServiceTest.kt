/*
 * Runs BridgeService under Robolectric through each of its paths: a Wi-Fi link to MacStandIn, a
 * Bluetooth LE connection built from GATT shadows, phone-state broadcasts, a mirror request and
 * boot broadcasts. Before every test the store is unpaired and then given the same fixed 32-byte
 * key, and most tests start the service through start(), so it receives the intent Bridge itself
 * asks Android for. Work runs on other threads and on the main looper, so waitFor polls a
 * condition while idling the looper. The tests then check Bridge.link, the outbox, the clipboard
 * or what the Mac end received.
 */
package com.elrino.android

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import keystore.AndroidKeyStoreStandIn
import mac.MacStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowTelecomManager
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory

@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Bytes 3, 4, …, 34; the same array goes to the store, to MacStandIn and to CryptoBox, so both
     * ends seal and open with one key.
     */
    private val key = ByteArray(32) { (it + 3).toByte() }
    /**
     * Kept so tearDown destroys whichever service a test built; it stays null in tests that never
     * build one.
     */
    private var controller: ServiceController<BridgeService>? = null

    /**
     * The permissions let the service scan, connect and end calls. Bridge.unpair runs before the
     * key is stored, so the key set here is the one in effect when a test begins.
     */
    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ANSWER_PHONE_CALLS)
        Bridge.unpair(app)
        Bridge.store(app).sharedKey = key
    }

    /**
     * Safe-call because some tests never build a service.
     */
    @After fun tearDown() { controller?.destroy() }

    /** Starts the service the way Bridge asks Android to. */
    private fun start(): BridgeService {
        // Robolectric records the start request instead of running it. The intent is taken from
        // the application shadow, checked to name BridgeService, and only then used to build the
        // service.
        Bridge.startService(app)
        val intent = shadowOf(app).nextStartedService
        assertEquals(BridgeService::class.java.name, intent.component!!.className)
        // Runs create and then startCommand with flags 0 and start id 1, as Android would after a
        // start request.
        return Robolectric.buildService(BridgeService::class.java, intent).create().startCommand(0, 1).also { controller = it }.get()
    }

    /**
     * Polls for up to 10 s and puts Bridge.status in the timeout error. Each round idles the main
     * looper so posted callbacks run, then sleeps 20 ms so background threads can move on.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; status: ${Bridge.status.value}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The key is removed, and the service is built without a start intent and only created. It
     * must stop itself and leave Bridge.onOutboxChanged unset, so nothing is listening for outbox
     * changes.
     */
    @Test fun withoutKeyServiceStopsItself() {
        Bridge.store(app).sharedKey = null
        val service = Robolectric.buildService(BridgeService::class.java).create().also { controller = it }.get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(Bridge.onOutboxChanged)
    }

    /**
     * Type and body of each queued message in snapshot order, so tests can compare whole
     * sequences.
     */
    private fun outboxTypes() = Bridge.outbox(app).snapshot().map { it.type to it.body }

    /**
     * The service is handed a "wifi" message whose body is mac.offer. It then registers a network
     * callback, which the test answers with a network that uses the default socket factory, so the
     * link runs over real sockets to MacStandIn.
     */
    @Test fun wifiLinkCarriesClipsBothWays() {
        MacStandIn(key).use { mac ->
            val service = start()
            service.onMessage(WireMessage("wifi", mac.offer))
            val cm = app.getSystemService(ConnectivityManager::class.java)
            waitFor("network callback") { shadowOf(cm).networkCallbacks.isNotEmpty() }
            val network = ShadowNetwork.newInstance(1).also { shadowOf(it).setSocketFactory(SocketFactory.getDefault()) }
            shadowOf(cm).networkCallbacks.single().onAvailable(network)
            // The link is up once Bridge.link reports Wi-Fi and the Mac name "Test Mac" that
            // MacStandIn announces.
            waitFor("Wi-Fi link") { Bridge.link.value.wifi && Bridge.link.value.mac == "Test Mac" }

            // An offered clip must reach the Mac as a "clip" message, and the outbox must empty
            // once it has been delivered.
            Bridge.offerClip(app, "from phone")
            val sent = mac.received.poll(10, TimeUnit.SECONDS)!!
            assertEquals("clip" to "from phone", sent.type to sent.body)
            waitFor("outbox drained") { Bridge.outbox(app).size() == 0 }

            mac.send(WireMessage("clip", "from mac"))
            val clipboard = app.getSystemService(ClipboardManager::class.java)!!
            waitFor("clip on the phone") { clipboard.primaryClip?.getItemAt(0)?.text == "from mac" }
            // A clip that came from the Mac must not be sent back to it; the check waits 500 ms
            // for any message.
            assertNull(mac.received.poll(500, TimeUnit.MILLISECONDS))
        }
    }

    /**
     * The adapter is enabled so the service scans. The test answers the scan with one device at
     * RSSI -50 and then waits until the service has opened a GATT client to it.
     */
    @Test fun bluetoothLinkHandshakesAndCarriesCallEvent() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        start()
        val scanner = adapter.bluetoothLeScanner
        waitFor("scan") { shadowOf(scanner).scanCallbacks.isNotEmpty() }
        val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        shadowOf(scanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0))
        waitFor("connection") { shadowOf(device).bluetoothGatts.isNotEmpty() }

        // The test builds the GATT service the phone expects from Proto's UUIDs: rx is writable,
        // and tx notifies through a CCCD descriptor. Notifications are allowed and the connection
        // is marked successful, so discovery and subscription can go ahead.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val rx = BluetoothGattCharacteristic(Proto.INSTANCE.rx, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val tx = BluetoothGattCharacteristic(Proto.INSTANCE.tx, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(Proto.INSTANCE.cccd, BluetoothGattDescriptor.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(Proto.INSTANCE.service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(rx)
            addCharacteristic(tx)
        })
        shadowOf(gatt).allowCharacteristicNotification(tx)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

        // written() decodes the latest bytes the phone wrote through a fresh Reassembler each
        // time, so it returns null unless that one write completes a message. The result is opened
        // with the "A2M" tag and parsed as a WireMessage.
        val box = CryptoBox(key)
        fun written() = shadowOf(gatt).latestWrittenBytes?.let { Reassembler().add(it) }?.let { sealed ->
            WireMessage.fromJson(JSONObject(String(box.open(sealed, "A2M"))))
        }
        // Discovery waits 300 ms on the client's clock.
        waitFor("hello") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); written()?.type == "hello" }
        // The acknowledgement reuses the hello's id and names the Mac "BLE Mac". It is sealed with
        // "M2A", split by Framer with 1 and 20 as arguments, and each frame is delivered as a tx
        // notification.
        val ack = box.seal(WireMessage("hello_ack", written()!!.id, dev = "BLE Mac").toJson().toString().toByteArray(), "M2A")
        Framer.INSTANCE.frames(ack, 1, 20).forEach { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, tx, it) }
        waitFor("Bluetooth link") { Bridge.link.value.ble && Bridge.link.value.mac == "BLE Mac" }

        // Once the link is up, a queued call event must be written to the Mac with its type and
        // number intact.
        Bridge.enqueue(app, WireMessage("call", "ringing", "+15550100"))
        waitFor("call event at the Mac") { written()?.let { it.type to it.from } == "call" to "+15550100" }
    }

    /**
     * Broadcasts a phone-state change carrying the test number, then idles the main looper so
     * receivers have run before the caller asserts.
     */
    private fun phoneState(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550100"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * EndingTelecomManager makes endCall succeed, so a decline from the Mac can end the ringing
     * call.
     */
    @Config(shadows = [EndingTelecomManager::class])
    @Test fun callsGiveEventsAndMacCanDeclineTheRingingCall() {
        // With no service running, ringing followed by idle must still queue "ringing" and then
        // "missed", and the number goes into the from field.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(listOf("call" to "ringing", "call" to "missed"), outboxTypes())
        assertEquals("+15550100", Bridge.outbox(app).snapshot()[0].from)

        // While the service runs, a "decline" whose ref is that of the newest ringing event turns
        // the call's end into "declined" rather than "missed".
        val service = start()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        service.onMessage(WireMessage("decline", ref = Bridge.outbox(app).snapshot().last().ref))
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals("call" to "declined", outboxTypes().last())
    }

    /**
     * Nothing in this test provides a Wi-Fi network, so a mirror request must be answered with a
     * "mirror" message whose body is the error text.
     */
    @Test fun mirrorRequestOffWifiIsAnsweredWithError() {
        start().onMessage(WireMessage("mirror"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("mirror" to "error|The phone is not on Wi-Fi", outboxTypes().last())
    }

    /**
     * At first sync is not enabled and boot starts nothing. After enabled is set, the same
     * broadcast must start BridgeService.
     */
    @Test fun bootStartsServiceOnlyWithSyncOn() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        Bridge.store(app).enabled = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}

/** Ends the ringing call as a phone does; Robolectric's own endCall always answers false. */
@Implements(TelecomManager::class)
class EndingTelecomManager : ShadowTelecomManager() {
    /**
     * Reports success, so the service's endCall path continues as it would on a device.
     */
    @Implementation override fun endCall() = true
}
