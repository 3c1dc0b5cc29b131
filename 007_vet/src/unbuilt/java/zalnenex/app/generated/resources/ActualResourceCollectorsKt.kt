/*
 * Builds maps from resource name to resource on the Res accessor, as actual implementations of
 * expected declarations. Each map is built lazily on first access by collector functions that put
 * entries into one shared mutable map.
 */
package zalnenex.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * lazy builds the map once, on first read, and reuses it afterwards; its default mode synchronizes
 * that first initialization.
 */
public actual val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

/**
 * Collectors run in this order, so if two used the same key, the later put would overwrite the
 * earlier entry.
 */
public actual val Res.allStringResources: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    _collectCommonMainString4Resources(map)
    _collectCommonMainString0Resources(map)
    _collectCommonMainString1Resources(map)
    _collectCommonMainString14Resources(map)
    _collectCommonMainString13Resources(map)
    _collectCommonMainString8Resources(map)
    _collectCommonMainString7Resources(map)
    _collectCommonMainString3Resources(map)
    _collectCommonMainString10Resources(map)
    _collectCommonMainString12Resources(map)
    _collectCommonMainString6Resources(map)
    _collectCommonMainString2Resources(map)
    _collectCommonMainString11Resources(map)
    _collectCommonMainString9Resources(map)
    _collectCommonMainString5Resources(map)
    map
}

/**
 * No collectors are called here, so this map and the plural one stay empty.
 */
public actual val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

public actual val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

/**
 * Filled by one collector, which adds the font entries keyed by name.
 */
public actual val Res.allFontResources: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}
