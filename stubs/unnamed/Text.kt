// Stand-in for the Kotlin standard library's text helpers (isBlank, trim, startsWith, split, Charsets, checkRadix), as the Java files call them.
package unnamed

import java.nio.charset.Charset

object CharChecks {
    @JvmStatic fun isWhitespace(c: Char): Boolean = c.isWhitespace()
}

object TextChecks {
    @JvmStatic fun isBlank(s: CharSequence): Boolean = s.isBlank()
    @JvmStatic fun trimmed(s: String): CharSequence = s.trim()
}

object TextMatching {
    @JvmStatic fun startsWith(s: String, prefix: String, ignoreCase: Boolean): Boolean = s.startsWith(prefix, ignoreCase)
}

object TextEncodings {
    @JvmField val defaultCharset: Charset = Charsets.UTF_8
}

object TextCharsets {
    @JvmField val TEXT: Charset = Charsets.UTF_8
    @JvmField val DEFAULT: Charset = Charsets.UTF_8
}

object StringUtils {
    /** Splits [text] at any of [delimiters] into at most [limit] parts (0: no limit). */
    @JvmStatic fun split(text: CharSequence, delimiters: Array<String>, limit: Int): List<String> =
        text.split(*delimiters, limit = limit)

    @JvmStatic fun trim(text: CharSequence): CharSequence = text.trim()
}

object RadixUtils {
    /** Returns [radix], or throws when it is outside 2..36. */
    @JvmStatic fun checkRadix(radix: Int): Int {
        require(radix in Character.MIN_RADIX..Character.MAX_RADIX) { "radix $radix was not in valid range 2..36" }
        return radix
    }
}
