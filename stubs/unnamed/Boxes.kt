// Stand-in for the Kotlin standard library's Ref.BooleanRef / Ref.ObjectRef and a one-argument function type, as Mirror's callbacks use them.
package unnamed

/** A mutable boolean shared between a method and the callbacks it creates. */
class BooleanBox {
    @JvmField var value: Boolean = false
}

/** A mutable reference shared between a method and the callbacks it creates. */
class ObjectBox {
    @JvmField var value: Any? = null
}

/** Receives one result string. */
fun interface Callback {
    fun invoke(result: String)
}
