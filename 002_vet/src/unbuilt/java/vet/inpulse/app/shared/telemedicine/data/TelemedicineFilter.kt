/*
 * Models the filters a telemedicine list can apply as a sealed hierarchy, so a when over
 * TelemedicineFilter can cover every subclass without an else branch. Each subclass passes its own
 * label resource to the superclass and carries the value it filters by.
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
     * Holds a TelemedicineBlockFilter. As a data class, two Blocked values with the same status
     * are equal.
     */
    data class Blocked(val blockStatus: TelemedicineBlockFilter) : TelemedicineFilter(Res.string.blocked_for_me)
    data class Canceled(val blockStatus: TelemedicineCanceledFilter) : TelemedicineFilter(Res.string.canceled_text)
    /**
     * The center is nullable, so this filter can also be built with no center.
     */
    data class ByTelemedicineCenter(val telemedicineCenter: IncloudTelemedicineCenterDTO?) : TelemedicineFilter(Res.string.telemedicine_center)
    data class Query(val query: String) : TelemedicineFilter(Res.string.query)
}
