/*
 * Models the filter options for a telemedicine list as a closed set of cases, each holding its own
 * selected value and passing one fixed string resource up as the shared title. Being sealed, every
 * case is known at compile time, so a when over TelemedicineFilter can cover them all without an
 * else branch.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.blocked_for_me
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.canceled_text
import zalnenex.app.generated.resources.favorites
import zalnenex.app.generated.resources.period
import zalnenex.app.generated.resources.query
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.telemedicine_center

import org.jetbrains.compose.resources.StringResource

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

/**
 * Title is not a constructor property of any subclass, so data class equality and copy ignore it
 * and depend only on the selected value.
 */
sealed class TelemedicineFilter(
    val title: StringResource,
) {
    data class Blocked(val blockStatus: TelemedicineBlockFilter): TelemedicineFilter(
        Res.string.blocked_for_me
    )

    data class ByBreed(val breed: PatientBreed?) : TelemedicineFilter(
        Res.string.breed_text,
    )

    data class BySpecies(val species: PatientSpecies?): TelemedicineFilter(
        Res.string.species_text,
    )

    data class ByTelemedicineCenter(val telemedicineCenter: IncloudTelemedicineCenterDTO?): TelemedicineFilter(
        Res.string.telemedicine_center,
    )

    data class Canceled(val blockStatus: TelemedicineCanceledFilter): TelemedicineFilter(
        Res.string.canceled_text
    )

    data class Favorite(val onlyFavorites: Boolean): TelemedicineFilter(
        Res.string.favorites
    )

    data class Period(val period: TelemedicinePeriod): TelemedicineFilter(
        Res.string.period,
    )

    data class Query(val query: String): TelemedicineFilter(
        Res.string.query,
    )
}
