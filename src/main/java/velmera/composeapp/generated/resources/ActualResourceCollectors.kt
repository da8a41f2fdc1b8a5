/*
 * Exposes name-keyed maps of resource accessors on Res, one map per resource kind, each built once
 * on first read through lazy. The drawable and font maps are filled by the collector functions,
 * while the string, string-array and plural maps stay empty because nothing fills them.
 */
package velmera.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Keys are bare names such as "logo_primary", while each resource's own id keeps the "drawable:"
 * prefix.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().also { map ->
        @OptIn(InternalResourceApi::class)
        _collectCommonMainDrawable0Resources(map)

    }
}

internal val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>()
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>()
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>()
}

internal val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().also { map ->
        @OptIn(InternalResourceApi::class)
        _collectCommonMainFont0Resources(map)

    }
}
