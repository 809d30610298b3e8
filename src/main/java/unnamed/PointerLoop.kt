package unnamed

import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Two suspend lambda bodies on one node, selected by [kind]. */
class PointerLoop(private val kind: Byte, private val node: ChainNode) {

    suspend fun run() {
        // kind 0 runs the frame loop; any other value runs the node's handler.
        if (kind == 0.toByte()) runDefault() else runHandler()
    }

    // Never returns: waits for the next signal, then, while a frame target is set,
    // waits for a frame and updates it.
    private suspend fun runDefault() {
        val frameNode = node as FrameDrivenNode
        awaitSignal(frameNode)
        while (true) {
            // A signal without a frame target requests no frame and just waits again.
            if (frameNode.frameTarget != null) {
                withFrameMillis {}
                // The target is read again after the frame because it may change while suspended.
                val updater = frameNode.frameTarget; if (updater != null) updater.update()
            }
            awaitSignal(frameNode)
        }
    }

    private suspend fun awaitSignal(frameNode: FrameDrivenNode) {
        // With no signal channel this returns without suspending.
        val signals = frameNode.signals ?: return
        signals.receive()
    }

    private suspend fun runHandler() {
        val inputNode = node as HandlerInputNode
        val handler: PointerInputEventHandler = inputNode.handler
        // The handler's extension invoke runs with inputNode as its receiver.
        with(handler) { inputNode.invoke() }
    }
}
