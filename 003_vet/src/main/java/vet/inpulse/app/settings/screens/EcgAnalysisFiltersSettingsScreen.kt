/*
 * Shows the ECG filter presets and lets the user edit the current filter pipeline, then save, save
 * as, rename, delete, favorite or apply it. State comes from EcgAnalysisFiltersSettingsViewModel
 * flows collected as Compose state, and edits go back through view-model method references passed
 * to EcgAnalysisFiltersSettingsView. Each confirmation dialog is driven by a remembered nullable
 * variable: a view callback fills it, a non-null value shows the dialog, and dismissing or
 * confirming resets it to null. When a receiverId is given, Apply sends the edited preset to that
 * receiver over EcgAnalysisEventBus, and the dialogs draw without a dimming scrim.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add
import zalnenex.app.generated.resources.filter_preset
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.settings.viewModels.EcgAnalysisFiltersSettingsViewModel
import vet.inpulse.app.settings.views.EcgAnalysisFiltersDeleteDialog
import vet.inpulse.app.settings.views.EcgAnalysisFiltersRenameDialog
import vet.inpulse.app.settings.views.EcgAnalysisFiltersSaveAsDialog
import vet.inpulse.app.settings.views.EcgAnalysisFiltersSaveDialog
import vet.inpulse.app.settings.views.EcgAnalysisFiltersSetFavoriteDialog
import vet.inpulse.app.settings.views.EcgAnalysisFiltersSettingsView
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFilterPipeline
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.utils.LocalTopBarState

/**
 * selectPreset is handed to the view model as the initial selection. receiverId, when non-null,
 * names the recipient of ChosenFilterPreset events and switches the screen into apply mode.
 */
class EcgAnalysisFiltersSettingsScreen(
    private val selectPreset: EcgAnalysisFiltersPreset?,
    private val receiverId: Uuid?
) : Screen {

    /**
     * Recomputed on each read from receiverId. It enables the Apply control in the view and makes
     * every dialog scrim transparent.
     */
    private val applyPipelineEnabled: Boolean get() = this.receiverId != null

    @Composable
    override fun Content() {
        // rememberScreenModel runs this factory only when the screen has no model yet, so
        // selectPreset seeds the selection once and later recompositions reuse the same view
        // model.
        val viewModel = rememberScreenModel { EcgAnalysisFiltersSettingsViewModel(this.selectPreset) }
        val eventBus = koinInject<EcgAnalysisEventBus>()

        // Each collectAsState delegate recomposes the screen whenever its view-model flow emits a
        // new value.
        val presets by viewModel.presets.collectAsState()
        val selectedPreset by viewModel.selectedPreset.collectAsState()
        val isSelectedReadOnly by viewModel.isSelectedReadOnly.collectAsState()
        val isSelectedDeletable by viewModel.isSelectedDeletable.collectAsState()
        val currentPipeline by viewModel.currentPipeline.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()

        // Each variable holds the target of a pending dialog, and null hides that dialog. The save
        // pipelines are the values the view passed when its button was pressed, so later edits do
        // not change what is saved.
        var pipelineToSave by remember { mutableStateOf<EcgAnalysisFilterPipeline?>(null) }
        var pipelineToSaveAs by remember { mutableStateOf<EcgAnalysisFilterPipeline?>(null) }
        var presetToToggleFavorite by remember { mutableStateOf<EcgAnalysisFiltersPreset?>(null) }
        // These two are typed ByUser, so only user-made presets can reach the delete and rename
        // dialogs.
        var presetToDelete by remember { mutableStateOf<EcgAnalysisFiltersPreset.ByUser?>(null) }
        var presetToRename by remember { mutableStateOf<EcgAnalysisFiltersPreset.ByUser?>(null) }

        val windowController = LocalWindowController.current
        val screenNavigator = LocalNavigator.currentOrThrow

        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.filter_preset),
            navigationIcon = {
                IconButton(
                    onClick = {
                        // Without a receiver the screen was pushed in-app; otherwise it owns its window
                        if (receiverId == null && screenNavigator.canPop) {
                            screenNavigator.pop()
                        } else {
                            windowController?.close()
                        }
                    }
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
            },
            actions = {
                IconButton(
                    onClick = { viewModel.selectPreset(EcgAnalysisFiltersPreset.NoPreset()) }
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = stringResource(Res.string.add)
                    )
                }
            }
        )

        // The onDelete and onRename lambdas do nothing unless the current selection is a ByUser
        // preset. onToggleFavorite captures the selection as it is at click time.
        EcgAnalysisFiltersSettingsView(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 8.dp),
            presets = presets,
            selectedPreset = selectedPreset,
            currentPipeline = currentPipeline,
            hasChanges = hasChanges,
            isSelectedReadOnly = isSelectedReadOnly,
            isSelectedDeletable = isSelectedDeletable,
            applyEnabled = applyPipelineEnabled,
            onSelectPreset = viewModel::selectPreset,
            onPipelineChange = viewModel::updateCurrentPipeline,
            onDiscardChanges = viewModel::resetCurrentPipeline,
            onSave = { pipelineToSave = it },
            onSaveAs = { pipelineToSaveAs = it },
            onToggleFavorite = { presetToToggleFavorite = selectedPreset },
            onDelete = { (selectedPreset as? EcgAnalysisFiltersPreset.ByUser)?.let { presetToDelete = it } },
            onRename = { (selectedPreset as? EcgAnalysisFiltersPreset.ByUser)?.let { presetToRename = it } },
            onApply = { pipeline ->
                receiverId?.let {
                    // onApply does nothing when receiverId is null. Otherwise it sends the
                    // selected preset with its pipeline replaced by the edited one, without saving
                    // that preset.
                    eventBus.sendEvent(
                        EcgAnalysisAppEvent.ChosenFilterPreset(
                            receiverId = it,
                            filterPreset = selectedPreset.copy(pipeline = pipeline)
                        )
                    )
                }
            },
        )

        if (pipelineToSave != null) {
            // On confirm, the selected preset is copied with the captured pipeline and cast to
            // ByUser. The selection must therefore be a user preset when the dialog is confirmed.
            EcgAnalysisFiltersSaveDialog(
                onDismiss = { pipelineToSave = null },
                onConfirm = {
                    pipelineToSave?.let { pipeline ->
                        viewModel.savePreset(selectedPreset.copy(pipeline = pipeline) as EcgAnalysisFiltersPreset.ByUser)
                        // Clearing the variable hides the dialog on the next recomposition.
                        pipelineToSave = null
                    }
                },
                scrimColor = when (applyPipelineEnabled) {
                    // In apply mode the dialogs draw no dimming scrim; otherwise they use the
                    // theme's scrim colour. The other dialogs below follow the same rule.
                    true -> Color.Transparent
                    false -> MaterialTheme.colorScheme.scrim
                }
            )
        }
        // Unlike Save, Save As always builds a new ByUser preset, so it also works when the
        // selection is a NoPreset or a read-only preset.
        if (pipelineToSaveAs != null) {
            EcgAnalysisFiltersSaveAsDialog(
                onDismiss = { pipelineToSaveAs = null },
                onConfirm = { name ->
                    pipelineToSaveAs?.let { pipeline ->
                        viewModel.savePreset(
                            EcgAnalysisFiltersPreset.ByUser(
                                name = name,
                                pipeline = pipeline
                            )
                        )
                        // The new preset is built from the name the dialog checked with
                        // nameIsAvailable and the pipeline captured when Save As was pressed,
                        // not the one current at confirm time.
                        pipelineToSaveAs = null
                    }
                },
                scrimColor = when (applyPipelineEnabled) {
                    true -> Color.Transparent
                    false -> MaterialTheme.colorScheme.scrim
                },
                isValidName = viewModel::nameIsAvailable,
            )
        }
        // Only the ByUser preset captured when Delete was pressed is passed to deletePreset, even
        // if the selection has changed since.
        if (presetToDelete != null) {
            EcgAnalysisFiltersDeleteDialog(
                onDismiss = { presetToDelete = null },
                onConfirm = {
                    presetToDelete?.let { preset ->
                        viewModel.deletePreset(preset)
                        presetToDelete = null
                    }
                },
                scrimColor = when (applyPipelineEnabled) {
                    true -> Color.Transparent
                    false -> MaterialTheme.colorScheme.scrim
                }
            )
        }
        // let gives the dialog a non-null preset for initialName. A rename is stored through
        // savePreset as a copy with only the name changed, and the new name is checked with
        // nameIsAvailable like Save As.
        presetToRename?.let { preset ->
            EcgAnalysisFiltersRenameDialog(
                initialName = preset.name,
                onDismiss = { presetToRename = null },
                onConfirm = { newName ->
                    viewModel.savePreset(preset.copy(name = newName))
                    presetToRename = null
                },
                scrimColor = when (applyPipelineEnabled) {
                    true -> Color.Transparent
                    false -> MaterialTheme.colorScheme.scrim
                },
                isValidName = viewModel::nameIsAvailable,
            )
        }
        // isFavorite comes from the preset captured at click time, so the dialog reflects that
        // state, and the same captured preset is passed to togglePresetIsFavorite.
        presetToToggleFavorite?.let { preset ->
            EcgAnalysisFiltersSetFavoriteDialog(
                isFavorite = preset.isFavorite,
                onDismiss = { presetToToggleFavorite = null },
                onConfirm = {
                    viewModel.togglePresetIsFavorite(preset)
                    presetToToggleFavorite = null
                },
                scrimColor = when (applyPipelineEnabled) {
                    true -> Color.Transparent
                    false -> MaterialTheme.colorScheme.scrim
                }
            )
        }
    }
}
