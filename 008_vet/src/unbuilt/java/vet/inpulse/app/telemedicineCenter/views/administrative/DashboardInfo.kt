/*
 * Lists the dashboard tiles, each pairing a title and a subtitle string resource with a composable
 * icon slot. Declaration order fixes each entry's ordinal and its place in the entries list.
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
 * The icon is a composable lambda rather than an image, so each entry can draw whatever content it
 * needs where it is shown.
 */
enum class DashboardInfo(val title: StringResource, val subtitle: StringResource, val icon: @Composable () -> Unit) {
    REVENUE(Res.string.revenue, Res.string.revenue, icon = {
    }),
    DASHBOARD(Res.string.dashboard, Res.string.dashboard, icon = {
    }),
    /**
     * Members and synced exams have subtitles that differ from their titles, while the other
     * entries use the same resource for both.
     */
    TELEMEDICINE_MEMBERS(Res.string.members_text, Res.string.telemedicine_members, icon = {
    }),
    SYNCED_EXAMS(Res.string.exams_text, Res.string.synced_exams, icon = {
    }),
    VETERINARIANS(Res.string.veterinarians_text, Res.string.veterinarians_text, icon = {
    }),
    OWNERS(Res.string.owners_text, Res.string.owners_text, icon = {
    }),
    PATIENT(
        Res.string.patients_text,
        Res.string.patients_text,
        icon = {
        },
    ),
    ESTABLISHMENT(
        Res.string.establishment_text,
        Res.string.establishment_text,
        icon = {
        },
    ),
}
