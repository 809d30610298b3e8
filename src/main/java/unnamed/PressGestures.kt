/*
 * Runs one of two pointer gesture loops chosen by a byte. The tap path waits for a down, updates
 * the shared TapCounter's count and previous down, then routes the event to a selection handler
 * for precise pointers or to first or repeated touch handlers otherwise. The press path follows a
 * down of pointer type 3 or 4 until it ends, times out or crosses the touch slop. Only a slop
 * crossing goes on: it activates a target node if the press node is inactive, fires the callback
 * and swallows the pointer's remaining changes.
 */
package unnamed

/** Two suspend gesture bodies, selected by [kind]. */
class PressGestures(private val kind: Byte) {

    suspend fun run(scope: PointerAwaitScope, state: TapCounter, target: PrecisePointerObserver, touch: TouchObserver?, pressNode: PressGestureNode) {
        // kind 0 runs tapSeries; any other value runs stylusPress.
        if (kind == 0.toByte()) tapSeries(scope, state, target, touch) else stylusPress(scope, pressNode)
    }

    /** Counts repeated taps, then hands the press to the precise-pointer or the touch handler. */
    private suspend fun tapSeries(scope: PointerAwaitScope, state: TapCounter, target: PrecisePointerObserver, touch: TouchObserver?) {
        val event = scope.awaitDown()
        val config = state.config
        val previous = state.previousDown
        val down = event.changes[0]
        // A new series starts when there is no earlier down or the gap reaches the multi-tap
        // timeout; e.g. with a 300 ms timeout, downs at 1000 and 1250 ms are 250 ms apart and go
        // on to the distance check.
        if (previous == null || down.uptime - previous.uptime >= config.multiTapTimeout()) {
            state.count = 1
        } else {
            // The slop is looked up for the earlier press's pointer type, not the new one's.
            val slop = TouchSlops.forPointer(config, previous.pointerType)
            if (OffsetMath.distance(OffsetMath.subtract(previous.position, down.position)) < slop) {
                state.count++ // close to the previous press: another tap of the series
            } else {
                state.count = 1
            }
        }
        // Stored whether or not a handler runs below, so the next down is always compared with
        // this one.
        state.previousDown = down
        // Precise pointers are handled only with a pressed button (mask 0x21) and no consumed change.
        val precise = PointerEventChecks.isPrecise(event)
        val selects = precise && (event.buttons and 0x21) != 0 && event.changes.none { it.isConsumed() }
        if (selects) {
            scope.mouseSelection(target, state, event)
        } else if (!precise && touch != null) {
            val clicks = state.count
            // A count of 1 means the first press of a series; any higher count is passed along as
            // the click number.
            if (clicks == 1) scope.touchFirstPress(touch, event) else scope.touchRepeatedPress(touch, event, clicks)
        }
    }

    /**
     * Press by a pointer of type 3 or 4 that stays down and moves past the touch slop before the
     * timeout: activates a target node if needed, runs the callback and consumes the rest of the gesture.
     */
    private suspend fun stylusPress(scope: PointerAwaitScope, pressNode: PressGestureNode) {
        val initial = PointerPass.Initial
        val down = DownDetection.awaitFirstDown(scope, true, initial)
        if (down.pointerType == 3.toByte() || down.pointerType == 4.toByte()) {
            var change: PointerChange?
            val size = scope.owner.boundsSize
            // position packs x's float bits in the high 32 bits and y's in the low 32, and size
            // packs width and height as integers the same way; e.g. a 100 by 50 owner and a down
            // at (120, 10) give inside = false.
            val x = Float.fromBits((down.position shr 32).toInt())
            val y = Float.fromBits((down.position and 0xFFFFFFFFL).toInt())
            val inside = x >= 0.0f && x < (size shr 32).toInt() &&
                y >= 0.0f && y < (size and 0xFFFFFFFFL).toInt()
            // An inactive node whose press lands outside the owner's bounds listens on the Main
            // pass; otherwise the Initial pass is used for every event in this loop.
            val pass = if (!pressNode.active && !inside) PointerPass.Main else initial
            var event = scope.awaitEvent(pass)
            while (true) {
                change = event.changes.firstOrNull { candidate ->
                    !candidate.isConsumed() && PointerIds.same(candidate.pointerId, down.pointerId) && candidate.pressed
                }
                // Ends with no change when the pointer is no longer present, unconsumed and
                // pressed, when the long-press timeout has passed since the down, or when the
                // event type is 2; e.g. with a 500 ms timeout, a change at 1500 ms after a 1000 ms
                // down stops here.
                if (change == null || change.uptime - down.uptime >= scope.viewConfiguration().longPressTimeout() || event.type == 2) {
                    change = null
                    break
                }
                // Breaking here keeps change non-null, which is the only way past the return
                // below: a move beyond the touch slop before the timeout.
                if (OffsetMath.distance(OffsetMath.subtract(change.position, down.position)) > scope.viewConfiguration().touchSlop()) break
                event = scope.awaitEvent(pass)
            }
            if (change == null) return
            if (!pressNode.active) {
                // Activate the first target node (kind bit 0x400): the node itself or its
                // delegates first, then its descendants.
                var current: ChainNode? = pressNode.node
                // Stack of nodes still to test when one delegate chain holds more than one
                // delegate with the bit.
                var pending: GrowableArray? = null
                while (true) {
                    if (current == null) {
                        if (!pressNode.node.isAttached) {
                            throw IllegalArgumentException("visitChildren called on an unattached node")
                        }
                        // Reached only after the press node and its matching delegates yielded no
                        // TargetNode; this search keeps its own last-in-first-out stack of branch
                        // heads.
                        val branches = GrowableArray(arrayOfNulls<ChainNode>(16))
                        val start = pressNode.node
                        val first = start.child
                        if (first == null) {
                            NodeTraversal.addChildren(branches, start)
                        } else {
                            branches.add(first)
                        }
                        branch@ while (branches.size != 0) {
                            val popped = branches.removeAt(branches.size - 1) as ChainNode
                            // A branch whose aggregate kinds lack the bit is not examined itself;
                            // only its children are queued.
                            if ((popped.aggregateChildKindSet and 0x400) == 0) {
                                NodeTraversal.addChildren(branches, popped)
                                continue
                            }
                            // Walks this branch's child chain to the first node with the bit;
                            // after resolving that node the search moves to the next branch
                            // without queuing this one's children.
                            var link: ChainNode? = popped
                            while (link != null) {
                                if ((link.kindSet and 0x400) != 0) {
                                    var found: ChainNode? = link
                                    var delegates: GrowableArray? = null
                                    while (found != null) {
                                        if (found is TargetNode) {
                                            TargetNode.activate(found)
                                            break@branch
                                        }
                                        if ((found.kindSet and 0x400) != 0 && found is DelegatingChainNode) {
                                            var delegate = found.delegate
                                            var count = 0
                                            while (delegate != null) {
                                                if ((delegate.kindSet and 0x400) != 0) {
                                                    // The first matching delegate replaces found; a
                                                    // second match moves found and every further match
                                                    // onto the delegates stack.
                                                    if (++count == 1) {
                                                        found = delegate
                                                    } else {
                                                        if (delegates == null) {
                                                            delegates = GrowableArray(arrayOfNulls<ChainNode>(16))
                                                        }
                                                        if (found != null) {
                                                            delegates.add(found)
                                                            found = null
                                                        }
                                                        delegates.add(delegate)
                                                    }
                                                }
                                                delegate = delegate.child
                                            }
                                            // With exactly one match, that delegate is tested
                                            // directly rather than popped.
                                            if (count == 1) continue
                                        }
                                        // Otherwise the next candidate comes from the stack; a
                                        // null result ends the search of this node.
                                        found = NodeTraversal.popOrNull(delegates)
                                    }
                                    continue@branch
                                }
                                link = link.child
                            }
                        }
                        // Reached whether or not a target was activated, so at most one TargetNode
                        // is activated per press.
                        break
                    }
                    if (current is TargetNode) {
                        TargetNode.activate(current)
                        break
                    }
                    if ((current.kindSet and 0x400) != 0 && current is DelegatingChainNode) {
                        var delegate = current.delegate
                        var count = 0
                        while (delegate != null) {
                            if ((delegate.kindSet and 0x400) != 0) {
                                if (++count == 1) {
                                    current = delegate
                                } else {
                                    if (pending == null) {
                                        pending = GrowableArray(arrayOfNulls<ChainNode>(16))
                                    }
                                    if (current != null) {
                                        pending.add(current)
                                        current = null
                                    }
                                    pending.add(delegate)
                                }
                            }
                            delegate = delegate.child
                        }
                        if (count == 1) continue
                    }
                    // A null result here sends the next pass into the descendant search.
                    current = NodeTraversal.popOrNull(pending)
                }
            }
            // The callback runs only after a slop-crossing move, and that move is then consumed.
            pressNode.callback.trigger()
            change.consume()
            event = scope.awaitEvent(initial)
            // Each later change of the same pointer is consumed on the Initial pass until none is
            // found, i.e. it is released or consumed elsewhere.
            while (true) {
                change = event.changes.firstOrNull { candidate ->
                    !candidate.isConsumed() && PointerIds.same(candidate.pointerId, down.pointerId) && candidate.pressed
                }
                if (change == null) break
                change.consume()
                event = scope.awaitEvent(initial)
            }
        }
    }
}
