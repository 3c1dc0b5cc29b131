/*
 * Two sort directions, each holding a generated Compose string resource used as its display title.
 */
package vet.inpulse.app.shared.utils.sorters_filters

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ascending
import zalnenex.app.generated.resources.descending
import org.jetbrains.compose.resources.StringResource

enum class SorterOrder(val title: StringResource){
    ASCENDING(Res.string.ascending),
    DESCENDING(Res.string.descending)
}
