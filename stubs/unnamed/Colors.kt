// Stand-in for the UI toolkit's Color.White, Color boxes and Brush (linear gradient), which Java cannot reach by their compiled names, as the palettes use them.
package unnamed

import androidx.compose.ui.graphics.Color

object ColorPresets {
    /** White, the toolkit's default surface colour. */
    @JvmField val surface: Long = Color.White.value.toLong()
}

/** One packed colour, as a gradient stop. */
class ColorValue(val value: Long)

/** Something an area is painted with. */
interface Fill

/** A linear gradient through [colors] from [start] to [end] (packed offsets). */
class GradientFill(val colors: List<ColorValue>, val start: Long, val end: Long) : Fill
