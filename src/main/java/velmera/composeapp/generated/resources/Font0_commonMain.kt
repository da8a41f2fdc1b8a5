/*
 * Declares the two font accessors on Res.font, each a lazily created FontResource with the id
 * "font:<name>" and one unqualified .ttf item under MD. A collector adds both accessors to the
 * font lookup map under their bare names.
 */
@file:OptIn(InternalResourceApi::class)

package velmera.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/velmera.composeapp.generated.resources/"

public val Res.font.roboto_regular: FontResource by lazy {
      FontResource("font:roboto_regular", setOf(
      ResourceItem(setOf(),
    "${MD}font/roboto_regular.ttf", -1, -1),
    ))
}

public val Res.font.yekan_medium: FontResource by lazy {
      FontResource("font:yekan_medium", setOf(
      ResourceItem(setOf(),
    "${MD}font/yekan_medium.ttf", -1, -1),
    ))
}

/**
 * Reading each accessor here creates its lazy value.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("roboto_regular", Res.font.roboto_regular)
  map.put("yekan_medium", Res.font.yekan_medium)
}
