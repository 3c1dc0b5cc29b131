/*
 * Builds name-to-resource lookup maps, one per resource kind, each filled on first access by
 * collector functions that write into one shared mutable map. String arrays and plurals get no
 * collectors, so their maps stay empty.
 */
package zalnenex.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate runs this block once, on first read, and later reads return the same map,
 * exposed through the read-only Map type.
 */
val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

/**
 * Collectors are called in text order (0, then 10 to 19, then 1 to 9). Because mutableMapOf gives
 * a LinkedHashMap, iteration follows the order in which entries were inserted.
 */
val Res.allStringResources: Map<String, StringResource> by lazy {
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
    _collectCommonMainString18Resources(map)
    _collectCommonMainString19Resources(map)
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

/**
 * No collector runs here, so this map is always empty.
 */
val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    // none of type stringArray
    map
}

val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    // none of type plurals
    map
}

/**
 * A single font collector fills this map.
 */
val Res.allFontResources: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}
