// Stand-in for the UI toolkit's pointer-input types (await scope, pointer events and changes, view configuration, tap state) and its gesture helpers, as PressGestures uses them.
package unnamed

import kotlin.math.sqrt

/** The host's pointer-input scope that a gesture body suspends in. */
interface PointerAwaitScope {
    val owner: Owner
    suspend fun awaitDown(): PointerFrame
    suspend fun awaitEvent(pass: PointerPass): PointerFrame
    fun viewConfiguration(): GestureConfig
    suspend fun mouseSelection(target: PrecisePointerObserver, state: TapCounter, event: PointerFrame)
    suspend fun touchFirstPress(observer: TouchObserver, event: PointerFrame)
    suspend fun touchRepeatedPress(observer: TouchObserver, event: PointerFrame, clicks: Int)

    interface Owner {
        /** Width in the high 32 bits, height in the low 32 bits. */
        val boundsSize: Long
    }
}

/** The host's timeouts (milliseconds) and slop (pixels). */
interface GestureConfig {
    fun multiTapTimeout(): Long
    fun longPressTimeout(): Long
    fun touchSlop(): Float
}

/** The host's handler of mouse and other precise pointers. */
interface PrecisePointerObserver

/** The host's handler of touch presses. */
interface TouchObserver

/** Tap-series state kept between presses. */
class TapCounter(val config: GestureConfig) {
    var previousDown: PointerChange? = null
    var count = 0
}

enum class PointerPass { Initial, Main }

/** One pointer event: its changes, the pressed buttons and its type (2 = release). */
class PointerFrame(val changes: List<PointerChange>, val buttons: Int = 0, val type: Int = 0)

/**
 * One pointer's state in an event. [position] holds x and y as float bits in the high and low 32
 * bits; [pointerType] is 1 touch, 2 mouse, 3 stylus, 4 eraser.
 */
class PointerChange(val pointerId: Long, val uptime: Long, val position: Long, val pressed: Boolean, val pointerType: Byte) {
    private var consumed = false
    fun isConsumed() = consumed
    fun consume() { consumed = true }
}

/** A press-gesture modifier node: its chain node, whether it is active, and its callback. */
class PressGestureNode(val node: ChainNode, val callback: Trigger, var active: Boolean = false) {
    fun interface Trigger { fun trigger() }
}

object OffsetMath {
    fun pack(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)
    private fun x(offset: Long) = Float.fromBits((offset shr 32).toInt())
    private fun y(offset: Long) = Float.fromBits((offset and 0xFFFFFFFFL).toInt())

    fun subtract(a: Long, b: Long): Long = pack(x(a) - x(b), y(a) - y(b))
    fun distance(offset: Long): Float = sqrt(x(offset) * x(offset) + y(offset) * y(offset))
}

object TouchSlops {
    /** The touch slop, an eighth of it for a mouse. */
    fun forPointer(config: GestureConfig, type: Byte): Float =
        if (type == 2.toByte()) config.touchSlop() * 0.125f else config.touchSlop()
}

object PointerEventChecks {
    /** True when every change comes from a mouse. */
    fun isPrecise(event: PointerFrame): Boolean = event.changes.all { it.pointerType == 2.toByte() }
}

object PointerIds {
    fun same(a: Long, b: Long): Boolean = a == b
}

object DownDetection {
    /** Waits for events on [pass] until one holds a pressed change, unconsumed when asked, and returns it. */
    suspend fun awaitFirstDown(scope: PointerAwaitScope, requireUnconsumed: Boolean, pass: PointerPass): PointerChange {
        while (true) {
            val event = scope.awaitEvent(pass)
            event.changes.firstOrNull { it.pressed && !(requireUnconsumed && it.isConsumed()) }?.let { return it }
        }
    }
}
