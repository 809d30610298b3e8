/*
 * Tests the press-gesture code without a UI. Host implements PointerAwaitScope by popping scripted
 * PointerFrames and recording which handler a press reached. The tests cover tap counting by time
 * and distance, a stylus press that moves past the slop and reaches a TargetNode behind a
 * DelegatingChainNode, presses that activate nothing, FrameDrivenNode updating its target one
 * frame after each signal, and HandlerInputNode running its handler with itself as receiver.
 * config fixes a 300 ms multi-tap timeout, a 500 ms long-press timeout and an 8-unit slop.
 */
package unnamed

import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class GesturesTest {
    private val config = object : GestureConfig {
        override fun multiTapTimeout() = 300L
        override fun longPressTimeout() = 500L
        override fun touchSlop() = 8f
    }

    /** The host: hands out queued events and records which handler a press reached. */
    private inner class Host(vararg events: PointerFrame) : PointerAwaitScope {
        val queue = ArrayDeque(events.toList())
        val calls = mutableListOf<String>()
        /**
         * Width 100 in the high 32 bits and height 100 in the low, giving a 100×100 area.
         */
        override val owner = object : PointerAwaitScope.Owner { override val boundsSize = (100L shl 32) or 100L }
        override suspend fun awaitDown() = queue.removeFirst()
        override suspend fun awaitEvent(pass: PointerPass) = queue.removeFirst()
        override fun viewConfiguration() = config
        override suspend fun mouseSelection(target: PrecisePointerObserver, state: TapCounter, event: PointerFrame) { calls += "mouse" }
        override suspend fun touchFirstPress(observer: TouchObserver, event: PointerFrame) { calls += "first" }
        override suspend fun touchRepeatedPress(observer: TouchObserver, event: PointerFrame, clicks: Int) { calls += "repeat $clicks" }
    }

    /**
     * Pointer 7 at (x, 10), pressed by default, with type 1 unless stated.
     */
    private fun change(t: Long, x: Float, pressed: Boolean = true, type: Byte = 1) = PointerChange(7, t, OffsetMath.pack(x, 10f), pressed, type)

    /**
     * Each of the five runs consumes one frame. Run 1 at t 1000 is a first press. Run 2, 100 ms
     * later and 2 units away, is repeat 2. Run 3 comes 400 ms later, past the 300 ms timeout, so
     * it is a first press. Run 4 is only 50 ms later but 48 units away, so it is also a first
     * press. Run 5 has type 2 with buttons 1 and goes to mouseSelection.
     */
    @Test fun tapsAreCountedAndHandedToTouchOrMouse() = runBlocking {
        val state = TapCounter(config)
        val press = PressGestureNode(ChainNode(0), {})
        val host = Host(
            PointerFrame(listOf(change(1000, 10f))), PointerFrame(listOf(change(1100, 12f))),
            PointerFrame(listOf(change(1500, 12f))), PointerFrame(listOf(change(1550, 60f))),
            PointerFrame(listOf(change(1600, 60f, type = 2)), buttons = 1),
        )
        repeat(5) { PressGestures(0).run(host, state, object : PrecisePointerObserver {}, object : TouchObserver {}, press) }
        assertEquals(listOf("first", "repeat 2", "first", "first", "mouse"), host.calls)
    }

    /** A press node whose target sits below it, behind a delegate. */
    private fun pressTree(): Pair<ChainNode, TargetNode> {
        // The target and the delegate are both built with 0x400, and the target is reached only
        // through the delegate under the root.
        val target = TargetNode(0x400)
        return ChainNode(0).apply { children += DelegatingChainNode(0x400, target) } to target
    }

    /**
     * The stylus moves from x 10 to 30, which is 20 units and past the 8-unit slop, and then
     * lifts. The target must be active, the callback must run and the move must be consumed. No
     * TouchObserver is passed.
     */
    @Test fun stylusMovedPastSlopActivatesTargetAndConsumes() = runBlocking {
        val (root, target) = pressTree()
        var triggered = false
        val node = PressGestureNode(root, { triggered = true })
        val moved = change(1010, 30f, type = 3)
        val host = Host(PointerFrame(listOf(change(1000, 10f, type = 3))), PointerFrame(listOf(moved)), PointerFrame(listOf(change(1020, 30f, false, 3))))
        PressGestures(1).run(host, TapCounter(config), object : PrecisePointerObserver {}, null, node)
        assertTrue(target.active)
        assertTrue(triggered)
        assertTrue(moved.isConsumed())
    }

    @Test fun touchOrStylusLiftedWithinSlopActivatesNothing() = runBlocking {
        // Both scripts must leave the target inactive and the callback unrun. In the first, a
        // type-1 press moves 20 units. In the second, a type-3 press lifts after 2 units, within
        // the slop.
        for (events in listOf(
            arrayOf(PointerFrame(listOf(change(1000, 10f, type = 1))), PointerFrame(listOf(change(1010, 30f, type = 1)))),
            arrayOf(PointerFrame(listOf(change(1000, 10f, type = 3))), PointerFrame(listOf(change(1010, 12f, false, 3)))),
        )) {
            val (root, target) = pressTree()
            var triggered = false
            PressGestures(1).run(Host(*events), TapCounter(config), object : PrecisePointerObserver {}, null, PressGestureNode(root, { triggered = true }))
            assertFalse(target.active || triggered)
        }
    }

    /**
     * A signal alone does not update anything; the frame after it does, here 16,000,000 ns. Once
     * frameTarget is null, a signal must leave no one waiting on the clock. settle yields ten
     * times so the launched loop can run on the runBlocking thread.
     */
    @Test fun frameLoopUpdatesTargetOnTheFrameAfterEachSignal() = runBlocking {
        val clock = BroadcastFrameClock()
        val signals = Channel<Unit>(Channel.UNLIMITED)
        val node = FrameDrivenNode(0, signals)
        var updates = 0
        node.frameTarget = FrameUpdater { updates++ }
        // The clock is in the coroutine context, so the loop's frame waits go to it.
        val loop = launch(clock) { PointerLoop(0, node).run() }
        suspend fun settle() = repeat(10) { yield() }
        signals.send(Unit); settle()
        assertEquals(0, updates)
        clock.sendFrame(16_000_000); settle()
        assertEquals(1, updates)
        node.frameTarget = null
        signals.send(Unit); settle()
        assertFalse(clock.hasAwaiters)
        loop.cancel()
    }

    /**
     * Only size, density and fontScale are real; the other members throw if used, so run must call
     * the handler without touching them. The handler records its receiver, which must be the node
     * itself.
     */
    @Test fun handlerRunsWithTheNodeAsReceiver() = runBlocking {
        var receiver: PointerInputScope? = null
        val node = object : HandlerInputNode(0x10, PointerInputEventHandler { receiver = this }) {
            override val size get() = IntSize(1, 1)
            override val viewConfiguration: ViewConfiguration get() = TODO()
            override suspend fun <R> awaitPointerEventScope(block: suspend AwaitPointerEventScope.() -> R): R = TODO()
            override val density = 1f
            override val fontScale = 1f
        }
        PointerLoop(1, node).run()
        assertSame(node, receiver)
    }
}
