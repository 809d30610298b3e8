// Stand-in for the UI toolkit's modifier nodes (chains, delegates, focus targets, frame-driven and pointer-input nodes), its node traversal and vector helpers, as PressGestures and PointerLoop use them.
package unnamed

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.channels.Channel

/**
 * A node of a modifier chain: [child] is the next node of its chain, [children] the heads of the
 * chains below it.
 */
open class ChainNode(val kindSet: Int) {
    var isAttached = true
    var child: ChainNode? = null
    val children = mutableListOf<ChainNode>()

    /** The kinds of this node and of every node after it in its chain. */
    val aggregateChildKindSet: Int get() = kindSet or (child?.aggregateChildKindSet ?: 0)
}

/** A node that hands its work to a chain of delegates. */
open class DelegatingChainNode(kindSet: Int, var delegate: ChainNode? = null) : ChainNode(kindSet)

/** A node that a press can make active. */
class TargetNode(kindSet: Int) : ChainNode(kindSet) {
    var active = false

    companion object {
        fun activate(node: TargetNode) { node.active = true }
    }
}

/** The host's object that a frame brings up to date. */
fun interface FrameUpdater { fun update() }

/** A node that updates [frameTarget] on the frame after each signal. */
class FrameDrivenNode(kindSet: Int, val signals: Channel<Unit>?) : ChainNode(kindSet) {
    var frameTarget: FrameUpdater? = null
}

/** A pointer-input node; the host fills the scope's members. */
abstract class HandlerInputNode(kindSet: Int, val handler: PointerInputEventHandler) : ChainNode(kindSet), PointerInputScope

/** A stack of nodes that grows as needed. */
class GrowableArray(private var items: Array<ChainNode?>) {
    var size = 0
        private set

    fun add(node: ChainNode) {
        if (size == items.size) items = items.copyOf(size * 2 + 1)
        items[size++] = node
    }

    fun removeAt(index: Int): ChainNode? {
        val node = items[index]
        items.copyInto(items, index, index + 1, size)
        items[--size] = null
        return node
    }
}

object NodeTraversal {
    /** Pushes the heads of the chains below [node]. */
    fun addChildren(stack: GrowableArray, node: ChainNode) = node.children.forEach { stack.add(it) }

    fun popOrNull(stack: GrowableArray?): ChainNode? = if (stack == null || stack.size == 0) null else stack.removeAt(stack.size - 1)
}
