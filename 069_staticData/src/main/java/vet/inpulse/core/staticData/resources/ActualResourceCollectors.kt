/*
 * Holds one name-keyed map per Compose resource kind and exposes each as an extension property on
 * Res. Each getter returns the mutable map itself typed as Map, so callers see later changes
 * rather than a copy.
 */
package vet.inpulse.core.staticData.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * by lazy builds each empty map on its first read.
 */
private val drawableResourceMap by lazy { mutableMapOf<String, DrawableResource>() }
private val stringResourceMap by lazy { mutableMapOf<String, StringResource>() }
private val stringArrayResourceMap by lazy { mutableMapOf<String, StringArrayResource>() }
private val pluralStringResourceMap by lazy { mutableMapOf<String, PluralStringResource>() }
private val fontResourceMap by lazy { mutableMapOf<String, FontResource>() }

/**
 * The receiver is unused because the getter reads the file-level map, hence the suppressed
 * warning.
 */
@get:Suppress("UnusedReceiverParameter")
val Res.allDrawableResources: Map<String, DrawableResource> get() = drawableResourceMap
@get:Suppress("UnusedReceiverParameter")
val Res.allStringResources: Map<String, StringResource> get() = stringResourceMap
@get:Suppress("UnusedReceiverParameter")
val Res.allStringArrayResources: Map<String, StringArrayResource> get() = stringArrayResourceMap
@get:Suppress("UnusedReceiverParameter")
val Res.allPluralStringResources: Map<String, PluralStringResource> get() = pluralStringResourceMap
@get:Suppress("UnusedReceiverParameter")
val Res.allFontResources: Map<String, FontResource> get() = fontResourceMap
