/*
 * Declares the two bundled fonts as lazily created FontResource values and registers both under
 * short keys for the font map. Each resource names one .ttf file under the shared MD path prefix,
 * with no qualifiers.
 */
package zalnenex.app.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res.readBytes and Res.getUri put in front of a path.
 */
private const val MD: String = "composeResources/zalnenex.app.generated.resources/"

/**
 * Created on first access and cached afterwards. The set of qualifiers is empty, so the same file
 * serves every configuration. The two -1 values are passed as the item's offset and size.
 */
@OptIn(ExperimentalResourceApi::class)
@ResourceContentHash(1600941972)
internal val Res.font.JetBrainsMono: FontResource by lazy {
      FontResource(
  "font:JetBrainsMono", 
        setOf(
          ResourceItem(setOf(), "${MD}font/JetBrainsMono.ttf", -1, -1),
        )
)
}

@OptIn(ExperimentalResourceApi::class)
@ResourceContentHash(1504306391)
internal val Res.font.montserrat: FontResource by lazy {
      FontResource(
  "font:montserrat", 
        setOf(
          ResourceItem(setOf(), "${MD}font/montserrat.ttf", -1, -1),
        )
)
}

/**
 * Keys are the property names without the "font:" prefix used in the resource ids. Reading
 * Res.font.* here forces both lazy fonts to be created.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("JetBrainsMono", Res.font.JetBrainsMono)
  map.put("montserrat", Res.font.montserrat)
}
