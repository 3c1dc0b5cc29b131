/*
 * Lists the create-new options, each with a label, an icon and a pair of colors. The three record
 * options set their own container and content colors from AddQuickOptionButton, and the rest keep
 * its defaults. Each entry sets either an ImageVector or a DrawableResource as its icon, so code
 * that draws an option must check which one is non-null.
 */
package vet.inpulse.app.registration.views.shared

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

enum class CreateNewEntityOption(
    val label: StringResource? = null,
    val vector: ImageVector? = null,
    val drawable: DrawableResource? = null,
    val containerColor: @Composable () -> Color = { AddQuickOptionButton.defaultContainerColor },
    val contentColor: @Composable () -> Color = { AddQuickOptionButton.defaultContentColor },
) {

    // Declaration order sets each entry's ordinal and the order of entries. ECG, anesthetic and
    // NIBP records use drawables with their own colors. PATIENT, OWNER and ESTABLISHMENT use
    // FontAwesome vectors, and VETERINARIAN uses a drawable, all with the default colors.
    ECG_RECORD(
        label = Res.string.new_ecg_record,
        drawable = Res.drawable.cardiology,
        containerColor = { AddQuickOptionButton.ecgRecordContainerColor },
        contentColor = { AddQuickOptionButton.ecgRecordContentColor },
    ),
    ANESTHETIC_RECORD(
        label = Res.string.new_anesthetic_record,
        drawable = Res.drawable.browse_activity,
        containerColor = { AddQuickOptionButton.anestheticRecordContainerColor },
        contentColor = { AddQuickOptionButton.anestheticRecordContentColor },
    ),
    NIBP_RECORD(
        label = Res.string.new_nibp_record,
        drawable = Res.drawable.earthquake,
        containerColor = { AddQuickOptionButton.nibpRecordContainerColor },
        contentColor = { AddQuickOptionButton.nibpRecordContentColor },
    ),
    PATIENT(
        label = Res.string.new_patient,
        vector = FontAwesomeIcons.Solid.Paw,
    ),
    OWNER(
        label = Res.string.new_owner,
        vector = FontAwesomeIcons.Solid.User,
    ),
    VETERINARIAN(
        label = Res.string.new_vet,
        drawable = Res.drawable.veterinarian_icon,
    ),
    ESTABLISHMENT(
        label = Res.string.new_establishment,
        vector = FontAwesomeIcons.Solid.ClinicMedical,
    ),
}
