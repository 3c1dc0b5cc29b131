/*
 * Supplies one lookup table per resource kind, keyed by string, as extension properties on Res.
 * Each table is a mutable map created lazily on first access but exposed as a read-only Map, and
 * none of them is ever filled here.
 */
package vet.inpulse.opengl_es_shaders.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * This delegate is a single top-level instance, so every access shares the same map.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf<String, DrawableResource>() }

internal val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf<String, StringResource>() }

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf<String,
    StringArrayResource>() }

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy{ mutableMapOf<String,
    PluralStringResource>() }

internal val Res.allFontResources: Map<String, FontResource> by lazy { mutableMapOf<String,
    FontResource>() }
