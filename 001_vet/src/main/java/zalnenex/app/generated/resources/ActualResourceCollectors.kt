/*
 * Assembles, for each resource kind, one name-keyed map of every generated resource. Each property
 * creates an empty mutable map, lets the per-file collector functions put their entries into it,
 * and returns it typed as a read-only Map. The lazy delegate builds each map once, on first
 * access, and every later access reuses that instance.
 */
package zalnenex.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Drawables come from a single collector, so this map holds only the entries that
 * _collectCommonMainDrawable0Resources puts into it.
 */
@OptIn(InternalResourceApi::class)
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
      val map = mutableMapOf<String, DrawableResource>()
      _collectCommonMainDrawable0Resources(map)
      map
}

@OptIn(InternalResourceApi::class)
public val Res.allStringResources: Map<String, StringResource> by lazy {
      val map = mutableMapOf<String, StringResource>()
      // The calls run in lexicographic file order (0, 10..15, 1..9), not numeric. Order matters
      // only if two collectors write the same key, since the last put wins.
      _collectCommonMainString0Resources(map)
      _collectCommonMainString10Resources(map)
      _collectCommonMainString11Resources(map)
      _collectCommonMainString12Resources(map)
      _collectCommonMainString13Resources(map)
      _collectCommonMainString14Resources(map)
      _collectCommonMainString15Resources(map)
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
 * No collector is called here, so this map is always empty.
 */
public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
      val map = mutableMapOf<String, StringArrayResource>()
      map
}

/**
 * Plurals and fonts below each use exactly one collector.
 */
@OptIn(InternalResourceApi::class)
public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
      val map = mutableMapOf<String, PluralStringResource>()
      _collectCommonMainPlurals0Resources(map)
      map
}

@OptIn(InternalResourceApi::class)
public val Res.allFontResources: Map<String, FontResource> by lazy {
      val map = mutableMapOf<String, FontResource>()
      _collectCommonMainFont0Resources(map)
      map
}
