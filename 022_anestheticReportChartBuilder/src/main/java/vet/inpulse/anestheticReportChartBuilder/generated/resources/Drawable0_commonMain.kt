/*
 * Defines the lungs drawable as a lazily built resource, exposes it on Res.drawable, and adds it
 * by name to a map the caller passes in.
 */
package vet.inpulse.anestheticReportChartBuilder.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/vet.inpulse.anestheticReportChartBuilder.generated.resources/"

@OptIn(InternalResourceApi::class)
@ResourceContentHash(hash = 499693805)
private val lungsLazy: Lazy<DrawableResource> = lazy {
    DrawableResource(
        "drawable:lungs",
        setOf(
            ResourceItem(emptySet(), "${MD}drawable/lungs.xml", -1, -1),
        )
    )
}

@OptIn(InternalResourceApi::class)
public val Res.drawable.lungs: DrawableResource
    get() = lungsLazy.value

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
    // put replaces any entry already under "lungs".
    map.put("lungs", Res.drawable.lungs)
}
