/*
 * Declares each drawable as a lazily created DrawableResource accessor on Res.drawable, and a
 * collector that lists them all for the lookup map. Each resource has the id "drawable:<name>" and
 * one ResourceItem with an empty qualifier set, so the same file serves every environment. Its
 * path is MD followed by "drawable/" and the file name.
 */
@file:OptIn(InternalResourceApi::class)

package velmera.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Equals the prefix that Res.readBytes and Res.getUri prepend, so passing
 * "drawable/logo_primary.png" to them names the same file as the logo_primary item.
 */
private const val MD: String = "composeResources/velmera.composeapp.generated.resources/"

/**
 * The id and map key use underscores while the file name uses a hyphen,
 * "compose-multiplatform.xml", so the key is not simply the file name without its extension.
 */
public val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource(
    "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
)
}

public val Res.drawable.davami: DrawableResource by lazy {
      DrawableResource(
    "drawable:davami",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/davami.jpg", -1, -1),
    )
)
}

public val Res.drawable.ic_social_bale: DrawableResource by lazy {
      DrawableResource(
    "drawable:ic_social_bale",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/ic_social_bale.png", -1, -1),
    )
)
}

public val Res.drawable.ic_social_instagram: DrawableResource by lazy {
      DrawableResource(
    "drawable:ic_social_instagram",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/ic_social_instagram.png", -1, -1),
    )
)
}

public val Res.drawable.ic_social_rubika: DrawableResource by lazy {
      DrawableResource(
    "drawable:ic_social_rubika",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/ic_social_rubika.png", -1, -1),
    )
)
}

public val Res.drawable.ic_social_telegram: DrawableResource by lazy {
      DrawableResource(
    "drawable:ic_social_telegram",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/ic_social_telegram.png", -1, -1),
    )
)
}

public val Res.drawable.karimi: DrawableResource by lazy {
      DrawableResource(
    "drawable:karimi",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/karimi.jpg", -1, -1),
    )
)
}

public val Res.drawable.logo_primary: DrawableResource by lazy {
      DrawableResource(
    "drawable:logo_primary",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/logo_primary.png", -1, -1),
    )
)
}

public val Res.drawable.shajarian: DrawableResource by lazy {
      DrawableResource(
    "drawable:shajarian",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/shajarian.jpg", -1, -1),
    )
)
}

/**
 * Keys drop the "drawable:" prefix of each id. An accessor added above without a matching put here
 * is left out of Res.allDrawableResources, and a repeated key would overwrite the earlier entry.
 * Reading each accessor here forces its lazy value to be created.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("davami", Res.drawable.davami)
  map.put("ic_social_bale", Res.drawable.ic_social_bale)
  map.put("ic_social_instagram", Res.drawable.ic_social_instagram)
  map.put("ic_social_rubika", Res.drawable.ic_social_rubika)
  map.put("ic_social_telegram", Res.drawable.ic_social_telegram)
  map.put("karimi", Res.drawable.karimi)
  map.put("logo_primary", Res.drawable.logo_primary)
  map.put("shajarian", Res.drawable.shajarian)
}
