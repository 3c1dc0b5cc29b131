/*
 * Keeps one lazily created mutable map per resource kind, each keyed by string. Each map is
 * exposed through a read-only Map extension property on Res.
 */
package vet.inpulse.krafiks_compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate creates the empty map on first access, so untouched kinds cost nothing.
 */
private val drawableResourcesMap: MutableMap<String, DrawableResource> by lazy { mutableMapOf() }
private val stringResourcesMap: MutableMap<String, StringResource> by lazy { mutableMapOf() }
private val stringArrayResourcesMap: MutableMap<String, StringArrayResource> by lazy { mutableMapOf() }
private val pluralStringResourcesMap: MutableMap<String, PluralStringResource> by lazy { mutableMapOf() }
private val fontResourcesMap: MutableMap<String, FontResource> by lazy { mutableMapOf() }

/**
 * Returns the private map itself, typed as read-only Map, so callers see this same instance rather
 * than a copy.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourcesMap
public val Res.allStringResources: Map<String, StringResource>
    get() = stringResourcesMap
public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourcesMap
public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourcesMap
public val Res.allFontResources: Map<String, FontResource>
    get() = fontResourcesMap
