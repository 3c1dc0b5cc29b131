/*
 * Defines the filters a telemedicine list can apply, each carrying a string resource used as its
 * display title. The sealed hierarchy lets a when over filters cover every variant without an else
 * branch.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.blocked_for_me
import zalnenex.app.generated.resources.canceled_text
import zalnenex.app.generated.resources.query
import zalnenex.app.generated.resources.telemedicine_center
import org.jetbrains.compose.resources.StringResource
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

sealed class TelemedicineFilter(val title: StringResource) {

    /**
     * A null center is accepted by this variant.
     */
    data class ByTelemedicineCenter(val telemedicineCenter: IncloudTelemedicineCenterDTO?) :
        TelemedicineFilter(title = Res.string.telemedicine_center)

    data class Canceled(val blockStatus: TelemedicineCanceledFilter) :
        TelemedicineFilter(title = Res.string.canceled_text)

    data class Blocked(val blockStatus: TelemedicineBlockFilter) :
        TelemedicineFilter(title = Res.string.blocked_for_me)

    /**
     * Holds the query text as given, with no trimming or validation here.
     */
    data class Query(val query: String) :
        TelemedicineFilter(title = Res.string.query)

}
