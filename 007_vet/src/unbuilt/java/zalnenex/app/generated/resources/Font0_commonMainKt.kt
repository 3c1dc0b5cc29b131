/*
 * Declares lazily created font resources and a collector that registers them by name into a map
 * supplied by the caller.
 */
package zalnenex.app.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Base path prefixed to each font file path below.
 */
private const val MD: String = "composeResources/zalnenex.app.generated.resources/"

public val Res.font.JetBrainsMono: FontResource by lazy {
      FontResource("font:JetBrainsMono", setOf(
        ResourceItem(setOf(), "${MD}font/JetBrainsMono.ttf", -1, -1),
      ))
    }

public val Res.font.montserrat: FontResource by lazy {
      FontResource("font:montserrat", setOf(
        ResourceItem(setOf(), "${MD}font/montserrat.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys are bare names, without the font: prefix used in the resource id.
  map.put("JetBrainsMono", Res.font.JetBrainsMono)
  map.put("montserrat", Res.font.montserrat)
}
