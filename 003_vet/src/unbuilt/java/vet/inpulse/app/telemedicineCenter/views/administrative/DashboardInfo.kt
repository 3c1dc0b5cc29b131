/*
 * Lists the categories of the administrative dashboard. Each constant carries a title and a
 * subtitle as string resources, plus its own composable icon. Six of the eight entries reuse the
 * title as the subtitle, so only TELEMEDICINE_MEMBERS and SYNCED_EXAMS show different text in the
 * two places.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dashboard
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.exams_text
import zalnenex.app.generated.resources.members_text
import zalnenex.app.generated.resources.owners_text
import zalnenex.app.generated.resources.patients_text
import zalnenex.app.generated.resources.revenue
import zalnenex.app.generated.resources.synced_exams
import zalnenex.app.generated.resources.telemedicine_members
import zalnenex.app.generated.resources.veterinarians_text
import org.jetbrains.compose.resources.StringResource

/**
 * The icon is stored as a composable lambda, not a drawn value, so an entry's composable only runs
 * when a caller invokes it inside a composition.
 */
enum class DashboardInfo(
    val title: StringResource,
    val subtitle: StringResource,
    val icon: @Composable () -> Unit
) {
    /**
     * Declaration order sets each constant's ordinal and the order in which entries are listed, so
     * reordering constants changes any code that depends on either.
     */
    REVENUE(
        title = Res.string.revenue,
        subtitle =  Res.string.revenue,
        icon = { TelemedicineManageAdministrativeDashboard() }
    ),
    DASHBOARD(
        title = Res.string.dashboard,
        subtitle =  Res.string.dashboard,
        icon = { TelemedicineManageAdministrativeAppointment() }
    ),
    /**
     * This is one of only two entries whose subtitle resource differs from its title.
     */
    TELEMEDICINE_MEMBERS(
        title = Res.string.members_text,
        subtitle =  Res.string.telemedicine_members,
        icon = { TelemedicineManageAdministrativeTeamMembers() }
    ),
    /**
     * Here the subtitle uses its own string rather than repeating exams_text.
     */
    SYNCED_EXAMS(
        title = Res.string.exams_text,
        subtitle =  Res.string.synced_exams,
        icon = { TelemedicineManageAdministrativeSync() }
    ),
    VETERINARIANS(
        title = Res.string.veterinarians_text,
        subtitle =  Res.string.veterinarians_text,
        icon = { TelemedicineManageAdministrativeVeterinarian() }
    ),
    OWNERS(
        title = Res.string.owners_text,
        subtitle =  Res.string.owners_text,
        icon = { TelemedicineManageAdministrativeOwners() }
    ),
    PATIENT(
        title = Res.string.patients_text,
        subtitle =  Res.string.patients_text,
        icon = { TelemedicineManageAdministrativePatients() }
    ),
    ESTABLISHMENT(
        title = Res.string.establishment_text,
        subtitle =  Res.string.establishment_text,
        icon = { TelemedicineManageAdministrativeEstablishmentCompany() }
    ),
}
