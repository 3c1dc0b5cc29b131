/*
 * Holds fixed Compose content for the anesthetic trans record view as lambdas stored once in an
 * object, so callers get the same lambda instance on every recomposition instead of a new one.
 * Three text lambdas take RowScope or AnimatedVisibilityScope receivers so they fit row and
 * animated-visibility content slots, and the last one renders the whole view with sample data for
 * previews.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.anesthetic_start_text
import zalnenex.app.generated.resources.its_necessary_save_before_manage_events_and_infusions
import zalnenex.app.generated.resources.manage_events
import zalnenex.app.generated.resources.manage_infusions
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.models.model.Ventilation

internal object AnestheticRecordTransViewSingletons {
    /**
     * With no explicit type, this is inferred as a composable with no receiver and no arguments;
     * the outline color makes it read as secondary text.
     */
    val startText = @Composable {
        Text(
            text = stringResource(Res.string.anesthetic_start_text),
            color = MaterialTheme.colorScheme.outline,
        )
    }

    /**
     * The RowScope receiver is unused and only lets this be passed where row content is expected.
     */
    val manageEventsContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.manage_events),
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    val manageInfusionsContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.manage_infusions),
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    /**
     * Full width plus centered alignment centers the hint across the whole animated container.
     */
    val necessaryHintContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            stringResource(Res.string.its_necessary_save_before_manage_events_and_infusions),
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.outline,
            textAlign = TextAlign.Center,
        )
    }

    val previewContent = @Composable {
        // Zero vertical padding leaves only the 16 dp side insets.
        val modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp).fillMaxWidth()
        // The callbacks are wrapped in remember so each recomposition passes the same instances;
        // they do nothing, and the ventilation label is just the enum constant name.
        AnestheticRecordTransView(
            modifier = modifier,
            ventilation = Ventilation.ASSISTED,
            notes = "",
            details = "",
            nerveBlock = "Nerve Block",
            preMedication = "Pre Anesthetic Medication",
            inductionMedication = "Anesthetic Induction Medication",
            enabled = true,
            onVentilationLabel = remember { { it: Ventilation -> it.name } },
            onVentilationSelected = remember { { _ -> } },
            onSave = remember { { } },
            onNerveBlockChange = remember { { _ -> } },
            onPreMedicationChange = remember { { _ -> } },
            onInductionChange = remember { { _ -> } },
            onManageEvents = remember { { } },
            onManageInfusions = remember { { } },
            onDone = remember { { } },
        )
    }
}
