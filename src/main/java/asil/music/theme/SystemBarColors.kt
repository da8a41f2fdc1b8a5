/*
 * Packs a Compose Color into a 32-bit ARGB value held in a non-negative Long.
 */
package asil.music.theme

import androidx.compose.ui.graphics.Color

fun Color.toArgbLong(): Long {
    val a = (alpha * 255).toInt()
    val r = (red * 255).toInt()
    val g = (green * 255).toInt()
    val b = (blue * 255).toInt()
    // Each channel is truncated, not rounded (alpha 0.5 gives 127). The mask keeps opaque white as
    // 0xFFFFFFFF instead of -1.
    return (((a shl 24) or (r shl 16) or (g shl 8) or b).toLong() and 0xFFFFFFFFL)
}
