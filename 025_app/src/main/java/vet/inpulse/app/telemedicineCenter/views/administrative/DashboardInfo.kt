/*
 * Lists the sections of the administrative dashboard, each pairing a title and a subtitle string
 * resource with an icon. The resources are keys, not text, so a caller must resolve them, as
 * Compose resources require. Each icon is a composable lambda, so it draws only when invoked
 * inside a composition. Six entries reuse one resource for both title and subtitle; only
 * TELEMEDICINE_MEMBERS and SYNCED_EXAMS give the subtitle its own resource.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TextSnippet
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dashboard
import zalnenex.app.generated.resources.exams_text
import zalnenex.app.generated.resources.members_text
import zalnenex.app.generated.resources.owners_text
import zalnenex.app.generated.resources.patients_text
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.revenue
import zalnenex.app.generated.resources.synced_exams
import zalnenex.app.generated.resources.telemedicine_members
import zalnenex.app.generated.resources.veterinarians_text
import org.jetbrains.compose.resources.StringResource

/**
 * The declaration order sets each entry's ordinal and the order of entries and values(), so
 * reordering changes any iteration over this enum.
 */
enum class DashboardInfo(
    val title: StringResource,
    val subtitle: StringResource,
    val icon: @Composable () -> Unit,
) {
    /**
     * Every icon here passes contentDescription = null, which marks it as decorative, so
     * accessibility services skip it.
     */
    REVENUE(
        title = Res.string.revenue,
        subtitle = Res.string.revenue,
        icon = { Icon(Icons.Default.AttachMoney, contentDescription = null) }
    ),
    DASHBOARD(
        title = Res.string.dashboard,
        subtitle = Res.string.dashboard,
        icon = { Icon(Icons.Default.Dashboard, contentDescription = null) }
    ),
    TELEMEDICINE_MEMBERS(
        title = Res.string.members_text,
        subtitle = Res.string.telemedicine_members,
        icon = { Icon(Icons.Default.Groups, contentDescription = null) }
    ),
    /**
     * TextSnippet comes from the AutoMirrored set, so it flips in right-to-left layouts, unlike
     * the Default icons in the other entries.
     */
    SYNCED_EXAMS(
        title = Res.string.exams_text,
        subtitle = Res.string.synced_exams,
        icon = { Icon(Icons.AutoMirrored.Filled.TextSnippet, contentDescription = null) }
    ),
    VETERINARIANS(
        title = Res.string.veterinarians_text,
        subtitle = Res.string.veterinarians_text,
        icon = { Icon(Icons.Default.MedicalServices, contentDescription = null) }
    ),
    OWNERS(
        title = Res.string.owners_text,
        subtitle = Res.string.owners_text,
        icon = { Icon(Icons.Default.Person, contentDescription = null) }
    ),
    PATIENT(
        title = Res.string.patients_text,
        subtitle = Res.string.patients_text,
        icon = { Icon(Icons.Default.Pets, contentDescription = null) }
    ),
    /**
     * As the last of the eight entries, ESTABLISHMENT has the highest ordinal, 7.
     */
    ESTABLISHMENT(
        title = Res.string.establishment_text,
        subtitle = Res.string.establishment_text,
        icon = { Icon(Icons.Default.Business, contentDescription = null) }
    )
}
