/*
 * Lists the fixed choices a user can pick to create a new record or entity. Each entry pairs a
 * label with one icon, either a vector or a drawable resource, plus a background and foreground
 * color. Colors are composable lambdas, so they read MaterialTheme only when called during
 * composition rather than when the enum is initialized. A caller must check which of the two
 * nullable icon fields is set; each entry sets exactly one.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.ClinicMedical
import compose.icons.fontawesomeicons.solid.Paw
import compose.icons.fontawesomeicons.solid.User
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.browse_activity
import zalnenex.app.generated.resources.cardiology
import zalnenex.app.generated.resources.earthquake
import zalnenex.app.generated.resources.new_anesthetic_record
import zalnenex.app.generated.resources.new_ecg_record
import zalnenex.app.generated.resources.new_establishment
import zalnenex.app.generated.resources.new_nibp_record
import zalnenex.app.generated.resources.new_owner
import zalnenex.app.generated.resources.new_patient
import zalnenex.app.generated.resources.new_vet
import zalnenex.app.generated.resources.veterinarian_icon
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

/**
 * The label defaults to null, though every entry supplies one. The primary/onPrimary color
 * defaults apply to the patient, owner, veterinarian and establishment entries, which do not
 * override them.
 */
internal enum class CreateNewEntityOption(
    val label: StringResource? = null,
    val vector: ImageVector? = null,
    val drawable: DrawableResource? = null,
    val containerColor: @Composable () -> Color = { MaterialTheme.colorScheme.primary },
    val contentColor: @Composable () -> Color = { MaterialTheme.colorScheme.onPrimary },
) {
    // The three record entries override both colors with the primaryContainer, secondary and
    // tertiary pairs, which sets them apart visually from the four entity entries.
    ECG_RECORD(
        label = Res.string.new_ecg_record,
        drawable = Res.drawable.cardiology,
        containerColor = { MaterialTheme.colorScheme.primaryContainer },
        contentColor = { MaterialTheme.colorScheme.onPrimaryContainer },
    ),
    ANESTHETIC_RECORD(
        label = Res.string.new_anesthetic_record,
        drawable = Res.drawable.browse_activity,
        containerColor = { MaterialTheme.colorScheme.secondary },
        contentColor = { MaterialTheme.colorScheme.onSecondary },
    ),
    NIBP_RECORD(
        label = Res.string.new_nibp_record,
        drawable = Res.drawable.earthquake,
        containerColor = { MaterialTheme.colorScheme.tertiary },
        contentColor = { MaterialTheme.colorScheme.onTertiary },
    ),
    PATIENT(
        label = Res.string.new_patient,
        vector = FontAwesomeIcons.Solid.Paw
    ),
    OWNER(
        label = Res.string.new_owner,
        vector = FontAwesomeIcons.Solid.User
    ),
    VETERINARIAN(
        label = Res.string.new_vet,
        drawable = Res.drawable.veterinarian_icon
    ),
    ESTABLISHMENT(
        label = Res.string.new_establishment,
        vector = FontAwesomeIcons.Solid.ClinicMedical
    )
}
