// Stand-in for the Mac's side of the Wi-Fi link, for tests and tries: a TCP server on 127.0.0.1 that speaks the link's sealed, length-prefixed frames.
package mac

import com.elrino.android.CryptoBox
import com.elrino.android.WireMessage
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * Answers `hello` with `hello_ack` (body = the hello's id, dev = [name]) and `ping` with `pong`,
 * keeps every other message in [received], and sends messages sealed "M2A" with [send].
 */
class MacStandIn(key: ByteArray, private val name: String = "Test Mac") : Closeable {
    private val box = CryptoBox(key)
    private val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    @Volatile private var out: DataOutputStream? = null

    val received = LinkedBlockingQueue<WireMessage>()

    /** What the Mac offers over Bluetooth: "<port>|<host>". */
    val offer: String get() = "${server.localPort}|127.0.0.1"

    init {
        thread(isDaemon = true, name = "mac-standin") {
            while (!server.isClosed) {
                try {
                    server.accept().use { socket ->
                        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                        out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
                        while (true) {
                            val frame = ByteArray(input.readInt()).also { input.readFully(it) }
                            val msg = WireMessage.fromJson(JSONObject(String(box.open(frame, "A2M"), Charsets.UTF_8)))
                            when (msg.type) {
                                "hello" -> send(WireMessage("hello_ack", msg.id, dev = name))
                                "ping" -> send(WireMessage("pong"))
                                else -> received.put(msg)
                            }
                        }
                    }
                } catch (_: Exception) {
                    out = null
                }
            }
        }
    }

    fun send(msg: WireMessage) {
        val o = out ?: return
        val sealed = box.seal(msg.toJson().toString().toByteArray(Charsets.UTF_8), "M2A")
        synchronized(o) {
            o.writeInt(sealed.size)
            o.write(sealed)
            o.flush()
        }
    }

    override fun close() = server.close()
}
