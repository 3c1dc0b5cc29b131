/*
 * Routes the user's actions on an ECG record screen and draws the buttons that trigger them.
 * Starting acquisition or analysis needs a known species; when there is none, the action is stored
 * in a shared MutableState to wait for a species choice. PDF export hands a path-selection flag
 * and a report builder to a per-platform exporter. Back navigation pops the navigator only when
 * there are no unsaved changes. The composables read Compose State for enabled and visible flags,
 * and their click handlers set MutableState flags that open dialogs.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import kotlin.uuid.Uuid
import okio.Path
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordNotification
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.shared.views.StreamDownloadProgressView
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.KnownSpecies
import kotlinx.coroutines.CoroutineScope

// Start, export, analysis and back-navigation actions, and the composables that
// build the record's action buttons and download progress display.
class EcgRecordProfileScreen : RecordProfileScreen {

    /**
     * When no species is known, stores Acquisition as the pending purpose instead of starting, so
     * the species choice can resume this action.
     */
    private fun startAcquisition(
        viewModel: EcgRecordProfileViewModel,
        knownSpecies: State<KnownSpecies?>,
        selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>
    ) {
        // Copying the State value into a local lets Kotlin smart-cast it to non-null, which a
        // property read twice would not allow.
        val species = knownSpecies.value
        if (species == null) {
            selectingKnownSpeciesFor.value = SelectKnownSpeciesFor.Acquisition
        } else {
            viewModel.startAcquisition(species)
        }
    }

    /**
     * Exports only when the view model reports exportable data. Otherwise it emits the NoData
     * failure, and no path is chosen.
     */
    private fun getPathToSavePdf(
        viewModel: EcgRecordProfileViewModel,
        settings: InpulseSettings,
        scope: CoroutineScope,
        recordString: String,
        refCode: State<String?>,
        patientName: State<String?>,
        selectedRecordStart: State<Long?>,
        isSelectingPdfPath: MutableState<Boolean>,
        recordId: Uuid
    ) {
        if (viewModel.canExportPdf()) {
            // The State values are read once, at call time. The first two lambdas set and clear
            // isSelectingPdfPath. The last lambda takes the chosen Path and asks the view model to
            // build the report for recordId there.
            perPlatformExportPdf(
                settings,
                scope,
                recordString,
                refCode.value,
                patientName.value,
                selectedRecordStart.value,
                { isSelectingPdfPath.value = true },
                { isSelectingPdfPath.value = false },
                { path: Path ->
                    viewModel.buildEcgReportPdf(recordId, path)
                }
            )
        } else {
            viewModel.emitNotification(EcgRecordNotification.FailedToBuildPdf.NoData)
        }
    }

    /**
     * Unlike acquisition, the pending Analysis choice carries recordId, so the analysis can later
     * start for this same record once a species is chosen.
     */
    private fun startAnalysis(
        viewModel: EcgRecordProfileViewModel,
        knownSpecies: State<KnownSpecies?>,
        selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
        recordId: Uuid
    ) {
        val species = knownSpecies.value
        if (species == null) {
            selectingKnownSpeciesFor.value = SelectKnownSpeciesFor.Analysis(recordId)
        } else {
            viewModel.startAnalysis(recordId, species)
        }
    }

    /**
     * Unsaved changes open the discard-confirmation dialog instead of leaving. Otherwise the
     * screen is popped at once.
     */
    private fun onBackPressed(
        navigator: Navigator,
        hasChanges: State<Boolean>,
        confirmDiscardChangesDialog: MutableState<Boolean>
    ) {
        if (hasChanges.value) {
            confirmDiscardChangesDialog.value = true
        } else {
            navigator.pop()
        }
    }

    @Composable
    private fun BackButtonContent(
        hasChanges: State<Boolean>,
        confirmDiscardChangesDialog: MutableState<Boolean>,
        navigator: Navigator
    ) {
        // Remembering the lambda keyed on its three inputs keeps one instance across
        // recompositions. Because it captures the State objects rather than their values, each
        // click reads hasChanges as it is at that moment.
        IconButton(onClick = remember(hasChanges, confirmDiscardChangesDialog, navigator) {
            { onBackPressed(navigator, hasChanges, confirmDiscardChangesDialog) }
        }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
        }
    }

    @Composable
    private fun RowScope.ActionButtons(
        viewModel: EcgRecordProfileViewModel,
        isDownloadable: State<Boolean>,
        isDownloadingRecordData: State<Boolean>,
        downloadsProgresses: State<Map<Uuid, SyncDownloadProgress>>,
        isPersisted: State<Boolean>,
        confirmExamDeleteDialog: MutableState<Boolean>,
        hasChanges: State<Boolean>
    ) {
        // The download button appears only while the record is downloadable. It is disabled while
        // a download is running, so the same data is not requested twice.
        AnimatedVisibility(visible = isDownloadable.value) {
            IconButton(
                onClick = remember(viewModel) { viewModel::downloadRecordData },
                enabled = !isDownloadingRecordData.value
            ) {
                // An Error progress for this record shows the error icon. Any other progress, or
                // no entry in the map, shows the plain download icon.
                when (downloadsProgresses.value[recordId]) {
                    is SyncDownloadProgress.Error -> Icon(imageVector = Icons.Default.Error, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                    else -> Icon(imageVector = Icons.Default.Download, contentDescription = null)
                }
            }
        }
        // Delete only opens a confirmation dialog. It is enabled only for a persisted record, and
        // it animates when the persisted state changes.
        AnimatedContent(targetState = isPersisted.value) { persisted ->
            IconButton(
                onClick = remember(confirmExamDeleteDialog) {
                    { confirmExamDeleteDialog.value = true }
                },
                enabled = persisted
            ) {
                Icon(Icons.Default.Delete, null)
            }
        }
        // Retry is enabled when the record is unsaved or has changes. For example, persisted true
        // with hasChanges false gives false or false, so the button is disabled.
        IconButton(
            onClick = remember(viewModel) { { viewModel.retry() } },
            enabled = !isPersisted.value || hasChanges.value
        ) {
            Icon(Icons.Default.Refresh, null)
        }
    }

    @Composable
    private fun AnimatedContentScope.DownloadProgresses(
        downloadsProgresses: State<Map<Uuid, SyncDownloadProgress>>,
        it: Boolean
    ) {
        // Draws one progress view per map entry, in the map's iteration order. An empty map draws
        // nothing.
        downloadsProgresses.value.values.forEach { progress ->
            StreamDownloadProgressView(progress)
        }
    }
}
