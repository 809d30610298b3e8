// Stand-in for the UI toolkit's Color and Brush (linear gradient), as the palettes use them.
package unnamed

object ColorValues {
    /** Packs an ARGB colour into the high 32 bits of a 64-bit colour value. */
    @JvmStatic fun fromArgb(argb: Long): Long = argb shl 32

    /** The ARGB int, for Android's graphics, of a packed colour. */
    @JvmStatic fun toArgb(color: Long): Int = (color ushr 32).toInt()
}

object ColorPresets {
    /** White, the toolkit's default surface colour. */
    @JvmField val surface: Long = ColorValues.fromArgb(0xFFFFFFFFL)
}

/** One packed colour, as a gradient stop. */
class ColorValue(val value: Long)

/** Something an area is painted with. */
interface Fill

/** A linear gradient through [colors] from [start] to [end] (packed offsets). */
class GradientFill(val colors: List<ColorValue>, val start: Long, val end: Long) : Fill
