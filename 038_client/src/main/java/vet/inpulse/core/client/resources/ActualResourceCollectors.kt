/*
 * Exposes five read-only, String-keyed maps of drawable, string, string array, plural string and
 * font resources as internal extension properties on Res. Each map is built lazily on first read
 * and that one instance is shared by every later read; the backing LinkedHashMap keeps insertion
 * order when iterated.
 */
package vet.inpulse.core.client.resources

import java.util.LinkedHashMap

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Declared as Map, so callers get no way to add entries, and the default lazy delegate creates it
 * once even under concurrent first access.
 */
private val drawableMap: Map<String, DrawableResource> by lazy { LinkedHashMap<String, DrawableResource>() }

internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableMap

private val stringMap: Map<String, StringResource> by lazy { LinkedHashMap<String, StringResource>() }

internal val Res.allStringResources: Map<String, StringResource>
    get() = stringMap

private val stringArrayMap: Map<String, StringArrayResource> by lazy { LinkedHashMap<String, StringArrayResource>() }

internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayMap

private val pluralStringMap: Map<String, PluralStringResource> by lazy { LinkedHashMap<String, PluralStringResource>() }

internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringMap

private val fontMap: Map<String, FontResource> by lazy { LinkedHashMap<String, FontResource>() }

internal val Res.allFontResources: Map<String, FontResource>
    get() = fontMap
