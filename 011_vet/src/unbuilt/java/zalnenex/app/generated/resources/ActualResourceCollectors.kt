/*
 * Builds lookup maps from resource key to Compose resource object, one map per resource kind, and
 * exposes each through a read-only extension property on Res. Each map is filled on first access,
 * when the collector functions add entries to a fresh mutable map. Kotlin's default lazy then
 * caches that map once, even under concurrent first reads. The string array and plural maps have
 * no collectors and so stay empty.
 */
package zalnenex.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val drawableResourceMap: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

/**
 * Order matters only if two collectors write the same key: the later call wins. For example, a key
 * added by String9 would overwrite one from String8.
 */
private val stringResourceMap: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    _collectCommonMainString0Resources(map)
    _collectCommonMainString10Resources(map)
    _collectCommonMainString11Resources(map)
    _collectCommonMainString12Resources(map)
    _collectCommonMainString13Resources(map)
    _collectCommonMainString14Resources(map)
    _collectCommonMainString15Resources(map)
    _collectCommonMainString16Resources(map)
    _collectCommonMainString17Resources(map)
    _collectCommonMainString1Resources(map)
    _collectCommonMainString2Resources(map)
    _collectCommonMainString3Resources(map)
    _collectCommonMainString4Resources(map)
    _collectCommonMainString5Resources(map)
    _collectCommonMainString6Resources(map)
    _collectCommonMainString7Resources(map)
    _collectCommonMainString8Resources(map)
    _collectCommonMainString9Resources(map)
    map
}

private val stringArrayResourceMap: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

private val pluralStringResourceMap: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

private val fontResourceMap: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}

/**
 * Each getter hands back the same cached map built above, typed as a read-only Map.
 */
val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourceMap

val Res.allStringResources: Map<String, StringResource>
    get() = stringResourceMap

val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourceMap

val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourceMap

val Res.allFontResources: Map<String, FontResource>
    get() = fontResourceMap
