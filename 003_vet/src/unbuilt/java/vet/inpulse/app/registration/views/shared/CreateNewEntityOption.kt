/*
 * Describes each kind of record or entity the user can create, pairing a label string resource
 * with an icon and a container and content color. The icon comes either from a vector or from a
 * drawable resource, and every entry sets exactly one of the two. Colors are stored as composable
 * lambdas, so they are resolved from the theme only when a composable invokes them. The three
 * record entries supply their own chip colors. The four entity entries keep the primary container
 * defaults.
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

import vet.inpulse.app.theme.anestheticChipBackgroundColor
import vet.inpulse.app.theme.anestheticChipContentColor
import vet.inpulse.app.theme.ecgChipBackgroundColor
import vet.inpulse.app.theme.ecgChipContentColor
import vet.inpulse.app.theme.nibpChipBackgroundColor
import vet.inpulse.app.theme.nibpChipContentColor

/**
 * All three content fields default to null, so a consumer must check which icon source is non-null
 * before drawing it. The colors are composable lambdas rather than plain Color values because
 * MaterialTheme.colorScheme can only be read during composition. The defaults therefore follow the
 * active theme. They give primaryContainer for the background and onPrimaryContainer for the
 * content.
 */
enum class CreateNewEntityOption(
    val label: StringResource? = null,
    val vector: ImageVector? = null,
    val drawable: DrawableResource? = null,
    val containerColor: @Composable (() -> Color) = { MaterialTheme.colorScheme.primaryContainer },
    val contentColor: @Composable (() -> Color) = { MaterialTheme.colorScheme.onPrimaryContainer },
) {

    // The ECG, anesthetic and NIBP entries override both color lambdas with their matching chip
    // colors from the app theme. This lets each record type show a distinct color. PATIENT, OWNER,
    // VETERINARIAN and ESTABLISHMENT keep the primary container pair.
    ECG_RECORD(
        label = Res.string.new_ecg_record,
        drawable = Res.drawable.cardiology,
        containerColor = { ecgChipBackgroundColor },
        contentColor = { ecgChipContentColor },
    ),

    ANESTHETIC_RECORD(
        label = Res.string.new_anesthetic_record,
        drawable = Res.drawable.browse_activity,
        containerColor = { anestheticChipBackgroundColor },
        contentColor = { anestheticChipContentColor },
    ),

    NIBP_RECORD(
        label = Res.string.new_nibp_record,
        drawable = Res.drawable.earthquake,
        containerColor = { nibpChipBackgroundColor },
        contentColor = { nibpChipContentColor },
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
    )

}
