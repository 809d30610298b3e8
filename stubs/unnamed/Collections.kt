// Stand-in for the Kotlin standard library's collection, range, array, file and check helpers, as the Java files call them.
package unnamed

import java.io.Closeable
import java.io.File

/** Marks the synthetic constructors that the Kotlin compiler writes. */
class ConstructorMarker

object Checks {
    @JvmStatic fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}

object ByteArrays {
    @JvmStatic fun concat(a: ByteArray, b: ByteArray): ByteArray = a + b
}

object Closeables {
    /** Closes [closeable]; a failure while closing is added to [cause] as suppressed. */
    @JvmStatic fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        if (closeable == null) return
        if (cause == null) { closeable.close(); return }
        try { closeable.close() } catch (e: Throwable) { cause.addSuppressed(e) }
    }
}

object Ranges {
    @JvmStatic fun until(from: Int, to: Int): IndexRange = IndexRange(from, to)
}

/** The ints from [from] up to [to], [to] excluded. */
class IndexRange(private val from: Int, private val to: Int) : Iterable<Int> {
    override fun iterator(): IndexIterator = IndexIterator(from, to)
}

class IndexIterator(private var next: Int, private val end: Int) : IntIterator() {
    @JvmField var hasMore: Boolean = next < end

    override fun hasNext(): Boolean = hasMore

    override fun nextInt(): Int {
        if (!hasMore) throw NoSuchElementException()
        val value = next++
        hasMore = next < end
        return value
    }
}

object CollectionSizes {
    @JvmStatic fun capacityFor(iterable: Iterable<*>): Int = IterableUtils.collectionSizeOrDefault(iterable)
}

object IterableUtils {
    /** A collection's size, else 10. */
    @JvmStatic fun collectionSizeOrDefault(iterable: Iterable<*>): Int = if (iterable is Collection<*>) iterable.size else 10
}

object CollectionOps {
    /** Removes every element that matches; says whether anything went. */
    @JvmStatic fun <T> removeMatching(list: MutableList<T>, predicate: (T) -> Boolean): Boolean = list.removeAll(predicate)
}

object FileBytes {
    @JvmStatic fun readAll(file: File): ByteArray = file.readBytes()
}

object ListCopy {
    @JvmStatic fun <T> mutableCopy(list: Collection<T>): MutableList<T> = list.toMutableList()
}

object ListUtils {
    @JvmStatic fun <T> getOrNull(index: Int, list: List<T>): T? = list.getOrNull(index)
    @JvmStatic fun <T> toList(iterable: Iterable<T>): List<T> = iterable.toList()
}

object EmptyLists {
    @JvmField val EMPTY: List<String> = emptyList()
}

object ObjectUtils {
    @JvmStatic fun areEqual(a: Any?, b: Any?): Boolean = a == b
}
