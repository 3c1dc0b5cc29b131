/*
 * Lists the drug infusions of one anesthetic record and lets the user add, open, delete and undo a
 * deletion. Content creates the view model, gives it the record id and asks its adapter to load,
 * then draws whatever ListStatus the view model's listStatus flow holds: a spinner, the list, an
 * empty message or an error message. A second coroutine turns each view-model notification into a
 * snackbar. Adding and opening an infusion both go through openMonitorDrugInfusionProfile, which
 * stores the chosen id in the view model before the profile screen is pushed.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.AppNotificationContent
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.drug_infusion_deleted
import zalnenex.app.generated.resources.drug_infusion_restored
import zalnenex.app.generated.resources.failed_to_delete_drug_infusion
import zalnenex.app.generated.resources.failed_to_load_drug_infusion
import zalnenex.app.generated.resources.failed_to_restore_drug_infusion

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListNotification
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.add_infusion
import zalnenex.app.generated.resources.error_searching_infusions
import zalnenex.app.generated.resources.manage_infusions
import zalnenex.app.generated.resources.no_infusions_message
import zalnenex.app.generated.resources.undo
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListViewModel
import vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Turns each notification case into its localized text. getString is a suspend call, so this only
 * runs inside the collecting coroutine below. The when has no else branch, so the compiler accepts
 * it only while these five cases cover the type, and a new notification case needs a branch here.
 */
private suspend fun MonitorDrugInfusionsListNotification.getMessage(): String = when (this) {
    MonitorDrugInfusionsListNotification.FailedToLoadMonitorDrugInfusions -> getString(Res.string.failed_to_load_drug_infusion)
    MonitorDrugInfusionsListNotification.FailedToDeleteMonitorDrugInfusion -> getString(Res.string.failed_to_delete_drug_infusion)
    MonitorDrugInfusionsListNotification.FailedToRestoreMonitorDrugInfusion -> getString(Res.string.failed_to_restore_drug_infusion)
    MonitorDrugInfusionsListNotification.MonitorDrugInfusionRestored -> getString(Res.string.drug_infusion_restored)
    MonitorDrugInfusionsListNotification.MonitorDrugInfusionDeleted -> getString(Res.string.drug_infusion_deleted)
}

/**
 * recordId is used twice: it is passed to the view model so the matching infusions are loaded, and
 * it is forwarded to every profile screen opened from this list.
 */
class MonitorDrugInfusionsListScreen(private val recordId: Uuid) : Screen {
    
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for as long as this screen stays in the
        // navigator. That same instance keys both LaunchedEffects below.
        val viewModel = rememberScreenModel { MonitorDrugInfusionsListViewModel() }
        
        //region Injected Properties
        val stringsRepository = koinInject<StringsRepository>()
        // currentOrThrow makes composition fail if no navigator or window controller is provided
        // above this screen.
        val navigator = LocalNavigator.currentOrThrow
        val windowController = LocalWindowController.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        // Tied to this composition, so anything launched through it is cancelled when the screen
        // leaves composition.
        val scope = rememberCoroutineScope()
        //endregion
        
        //region Observables
        val filteredDrugInfusions by viewModel.listStatus.collectAsState()
        //endregion
        
        //region - Actions
        // The record id is set before loading, so the adapter fetches that record's infusions;
        // the load runs again when the screen comes back from an infusion's profile.
        LaunchedEffect(viewModel) {
            viewModel.setRecordId(recordId)
            // Loading only starts after setRecordId, so the adapter never queries without a
            // record.
            viewModel.adapter.loadData()
        }
        
        // Read during composition because stringResource is composable and cannot be called from
        // the collecting coroutine. The message text instead uses the suspend getString.
        val undoMessage = stringResource(Res.string.undo)
        
        LaunchedEffect(viewModel) {
            // collect does not return while the flow is active, so it runs in its own effect
            // rather than sharing the one that loads data.
            viewModel.notifications.collect { notification ->
                // A deleted infusion can be restored from the snackbar action.
                val isDeletion = notification == MonitorDrugInfusionsListNotification.MonitorDrugInfusionDeleted
                // The severity level comes from the notification itself, so the view model decides
                // how each snackbar is styled.
                snackbarSender.send(
                    AppNotificationContent(
                        snackbarVisuals = AppSnackbarVisuals(
                            message = notification.getMessage(),
                            actionLabel = if (isDeletion) undoMessage else null,
                            level = notification.level,
                        ),
                        onAction = if (isDeletion) ({ viewModel.restoreDeletedDrugInfusion() }) else null,
                    )
                )
            }
        }
        //endregion
        
        //region Setup the TopBar
        val topBarState = LocalTopBarState.currentOrThrow
        val topBarTitle = stringResource(Res.string.manage_infusions)
        
        // Runs on every recomposition and sets the shared top bar's title and back button. With a
        // single screen on the navigator stack (size 1), back closes the window. Otherwise it pops
        // back to the previous screen.
        topBarState.properties(
            title = topBarTitle,
            navigationIcon = {
                IconButton(
                    onClick = {
                        if (navigator.size == 1)
                            windowController.close()
                        else
                            navigator.pop()
                    },
                    content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                )
            }
        )
        //endregion

        Column(
            modifier = Modifier.fillMaxSize().padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Adding uses the same path as opening an existing infusion, but with a freshly
            // generated random id for the profile screen.
            TextButton(
                onClick = {
                    openMonitorDrugInfusionProfile(
                        viewModel = viewModel,
                        navigator = navigator,
                        scope = scope,
                        id = Uuid.random()
                    )
                },
                content = {
                    Icon(Icons.Default.Add, null)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = stringResource(Res.string.add_infusion),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            )
            
            // Cross-fades whenever the collected status value changes, for example from Loading to
            // Success.
            AnimatedContent(
                targetState = filteredDrugInfusions,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
            ) { status ->
                when (status) {
                    // The not-yet-started state and an ongoing load show the same spinner, so
                    // nothing looks blank before loadData reports back.
                    FilteredListAdapter.ListStatus.UnInitialized,
                    is FilteredListAdapter.ListStatus.Loading -> {
                        // weight(1f) comes from the enclosing Column, so each state's view fills
                        // the height left below the add button.
                        SimpleLoadingView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(
                                    horizontal = 16.dp,
                                    vertical = 8.dp,
                                ),
                        )
                    }
                    is FilteredListAdapter.ListStatus.Success -> {
                        // The drug name is found in two steps: the view model turns the infusion's
                        // drugId into a drug, then the strings repository names it. Deletion goes
                        // to the view model, which reports it back as a notification with undo.
                        MonitorDrugInfusionsListView(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            drugInfusionList = status.itemList,
                            onGetDrugName = {
                                stringsRepository.getDrugName(viewModel.getDrugFromId(it.drugId))
                            },
                            onGetDrugInfusionDate = { stringsRepository.getTime(it) },
                            onSelected = { drugInfusion ->
                                drugInfusion.id?.let {
                                    // Only infusions with a non-null id can be opened. Tapping one
                                    // without an id does nothing.
                                    openMonitorDrugInfusionProfile(
                                        viewModel = viewModel,
                                        navigator = navigator,
                                        scope = scope,
                                        id = it
                                    )
                                }
                            },
                            onDelete = { viewModel.deleteDrugInfusion(it) }
                        )
                    }
                    is FilteredListAdapter.ListStatus.Empty -> {
                        // Shown when loading succeeded but the record has no infusions.
                        SimpleMessageView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(
                                    horizontal = 16.dp,
                                    vertical = 8.dp,
                                ),
                            message = stringResource(Res.string.no_infusions_message)
                        )
                    }
                    is FilteredListAdapter.ListStatus.Error -> {
                        // Shown when loading failed. The failure notification may also show a
                        // snackbar alongside this message.
                        SimpleMessageView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(
                                    horizontal = 16.dp,
                                    vertical = 8.dp,
                                ),
                            message = stringResource(Res.string.error_searching_infusions)
                        )
                    }
                }
            }
        }
    }
    
    /**
     * Shared by the add and open paths, so the selection state and navigation stay the same for
     * new and existing infusions.
     */
    private fun openMonitorDrugInfusionProfile(
        viewModel: MonitorDrugInfusionsListViewModel,
        navigator: Navigator,
        scope: CoroutineScope,
        id: Uuid,
    ) {
        // The selected id is written before the push is scheduled, so the view model already holds
        // it when the profile screen opens.
        viewModel.selectedItemId.update { id }
        // The push is deferred through onNextFrame on the composition-bound scope instead of
        // running directly inside the click handler.
        scope.onNextFrame {
            // The profile screen receives both the infusion id and this screen's recordId, so a
            // new infusion is tied to the same record.
            navigator.push(
                MonitorDrugInfusionProfileScreen(
                    drugInfusionId = id,
                    recordId = recordId
                )
            )
        }
    }
}
