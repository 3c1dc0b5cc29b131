/*
 * Renders three tappable rows for cardiologists, clinics and summary reports, stacked in the
 * caller's column with dividers between them. Each row ends in a right-arrow icon with no content
 * description. Each row hands its click to its own callback only when canInteract is true; the
 * caller supplies both the flag and the callbacks.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist
import zalnenex.app.generated.resources.clinics_text
import zalnenex.app.generated.resources.summary_report_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.utils.toAnnotatedString

// Items of the telemedicine center section; each click is ignored while interaction is not allowed.
@Composable
internal fun ColumnScope.TelemedicineSectionItems(
    canInteract: Boolean,
    onOpenCardiologistListRequest: () -> Unit,
    onOpenClinicsRequest: () -> Unit,
    onOpenReportsRequest: () -> Unit,
) {
    // The title is read from generated string resources, which follow the current locale, then
    // converted to annotated text for the row's title.
    SettingsSectionItemView(
        title = stringResource(Res.string.cardiologist).toAnnotatedString(),
        onClickRequest = {
            if (canInteract) {
                // canInteract is read when the click happens, using the value from the latest
                // composition.
                onOpenCardiologistListRequest()
            }
        },
        content = {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    )

    // Dividers sit only between rows, so none appears above the first row or below the last.
    HorizontalDivider()

    SettingsSectionItemView(
        title = stringResource(Res.string.clinics_text).toAnnotatedString(),
        onClickRequest = {
            if (canInteract) {
                onOpenClinicsRequest()
            }
        },
        content = {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    )

    HorizontalDivider()

    SettingsSectionItemView(
        title = stringResource(Res.string.summary_report_text).toAnnotatedString(),
        onClickRequest = {
            if (canInteract) {
                // The reports row uses the same gate, so no row opens anything while interaction
                // is blocked.
                onOpenReportsRequest()
            }
        },
        content = {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    )
}
