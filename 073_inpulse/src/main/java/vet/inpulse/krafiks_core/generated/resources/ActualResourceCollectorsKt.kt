/*
 * Exposes five lookup tables of Compose resources, keyed by String and split by kind, as read-only
 * Map properties on Res. The backing maps are private to this file, mutable, and created lazily.
 * Only code in this file can add entries to them.
 */
@file:JvmName("ActualResourceCollectorsKt")

package vet.inpulse.krafiks_core.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Each map is created on the first read of its own accessor and is then reused. Reading one kind
 * does not create the others.
 */
private val drawableResourceMap by lazy { mutableMapOf<String, DrawableResource>() }
private val stringResourceMap by lazy { mutableMapOf<String, StringResource>() }
private val stringArrayResourceMap by lazy { mutableMapOf<String, StringArrayResource>() }
private val pluralStringResourceMap by lazy { mutableMapOf<String, PluralStringResource>() }
private val fontResourceMap by lazy { mutableMapOf<String, FontResource>() }

// The Res receiver is unused; it only scopes these accessors to Res.
val Res.allDrawableResources: Map<String, DrawableResource>
	get() = drawableResourceMap

/**
 * The getter returns the same map instance on every call. Callers get it typed as Map, so they
 * cannot add entries through it.
 */
val Res.allStringResources: Map<String, StringResource>
	get() = stringResourceMap

val Res.allStringArrayResources: Map<String, StringArrayResource>
	get() = stringArrayResourceMap

val Res.allPluralStringResources: Map<String, PluralStringResource>
	get() = pluralStringResourceMap

val Res.allFontResources: Map<String, FontResource>
	get() = fontResourceMap
