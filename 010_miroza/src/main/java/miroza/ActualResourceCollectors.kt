/*
 * Gives Res one read-only, String-keyed lookup map for each resource kind: drawables, strings,
 * string arrays, plurals and fonts.
 */
package miroza

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Each map is built once, on first access, as an empty mutable map, and callers see it only
 * through the read-only Map type.
 */
val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf() }

val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf() }

val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf() }

val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf() }

val Res.allFontResources: Map<String, FontResource> by lazy { mutableMapOf() }
