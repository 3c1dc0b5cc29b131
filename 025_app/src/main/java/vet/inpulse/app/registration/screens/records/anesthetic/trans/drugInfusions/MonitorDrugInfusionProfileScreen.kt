/*
 * Shows the create-or-edit form for one drug infusion of a record, backed by a
 * MonitorDrugInfusionProfileViewModel built from the two ids. The screen collects the view model's
 * state flows, renders them through MonitorDrugsInfusionProfileView, and forwards each edit back
 * to a view model setter, so the view model holds the form data and its validation. Local saveable
 * state only picks which of three panes is shown (form, start time picker, end time picker) and
 * whether the discard dialog is open. The view model's onSaved and onDeleted events pop the
 * screen, and its notifications become localized snackbar messages through getMessage.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import kotlinx.coroutines.launch
import vet.inpulse.app.shared.utils.showError
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.edit_drug_infusion
import zalnenex.app.generated.resources.final_time_is_earlier_thant_start_time
import zalnenex.app.generated.resources.has_empty_amount
import zalnenex.app.generated.resources.new_drug_infusion
import zalnenex.app.generated.resources.select_end_time_text
import zalnenex.app.generated.resources.select_start_time_text
import zalnenex.app.generated.resources.selected_drug_empty
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.collectLatest
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionId
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel
import vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions.MonitorDrugsInfusionProfileView
import vet.inpulse.app.registration.views.shared.CustomTimePickerView
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.core.models.repository.StringsRepository
import zalnenex.app.generated.resources.drug_infusion_saved
import zalnenex.app.generated.resources.failed_to_delete_drug_infusion
import zalnenex.app.generated.resources.failed_to_load_drug_infusion
import zalnenex.app.generated.resources.failed_to_load_drugs
import zalnenex.app.generated.resources.failed_to_save_drug_infusion
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileNotification

/**
 * Voyager screen whose two ids are used only to build the MonitorDrugInfusionId handed to the view
 * model.
 */
class MonitorDrugInfusionProfileScreen(
    private val drugInfusionId: Uuid,
    private val recordId: Uuid,
) : Screen {
    @Composable
    override fun Content() {
        val stringsRepository = koinInject<StringsRepository>()

        // rememberScreenModel keeps this view model while the screen stays in the navigator, so
        // recomposition or recreation does not rebuild the loaded form state.
        val viewModel =
            rememberScreenModel {
                MonitorDrugInfusionProfileViewModel(MonitorDrugInfusionId(drugInfusionId, recordId))
            }
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        // Each flow is collected as Compose state, so a change in the view model recomposes only
        // the parts of the screen that read that value.
        val selectedDrugItem by viewModel.selectedDrugItem.collectAsState()
        val selectedDrugItemId by viewModel.selectedDrugItemId.collectAsState()
        val combinedDrugInfosList by viewModel.combinedDrugInfosList.collectAsState()
        val startTime by viewModel.startTime.collectAsState()
        val isContinuous by viewModel.isContinuous.collectAsState()
        val finalTime by viewModel.finalTime.collectAsState()
        val timeUnit by viewModel.timeUnit.collectAsState()
        val validation by viewModel.validationState.collectAsState()
        val loading by viewModel.loading.collectAsState()
        val isPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()

        // The drug name and both time texts are formatted through StringsRepository from the raw
        // values; the form view receives these texts rather than the drug item or timestamps.
        val selectedDrugItemName by derivedStateOf {
            stringsRepository.getDrugName(selectedDrugItem)
        }
        val startTimeText by derivedStateOf {
            stringsRepository.getDateAtTime(startTime)
        }
        val finalTimeText by derivedStateOf {
            stringsRepository.getDateAtTime(finalTime)
        }

        // Keyed on isPersisted so the title switches from the new-infusion resource to the edit
        // resource once isPersisted turns true.
        val title by remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) {
                    Res.string.edit_drug_infusion
                } else {
                    Res.string.new_drug_infusion
                }
            }
        }

        // rememberSaveable keeps the open pane and the dialog flag across recreation, so a
        // rotation while a picker is open comes back to that same picker.
        var screenContent by rememberSaveable { mutableStateOf(MonitorDrugInfusionProfileScreenContent.PROFILE) }
        var confirmDiscardChangesDialog by rememberSaveable { mutableStateOf(false) }

        // Keyed on the view model, so the collectors start once and are cancelled when the screen
        // leaves composition. The two event collectors are launched as children so they run
        // alongside the notifications collection, which occupies the effect's own coroutine.
        LaunchedEffect(viewModel) {
            launch { viewModel.onSaved.collect { navigator.pop() } }
            launch { viewModel.onDeleted.collect { navigator.pop() } }
            // Every notification, the saved confirmation included, goes to showError with the
            // notification's own level; its text is resolved by the suspending getMessage.
            viewModel.notifications.collect { notification ->
                snackbarSender.showError(message = notification.getMessage(), level = notification.level)
            }
        }

        // Shared by the top bar arrow and the back handler: with unsaved changes it only raises
        // the discard dialog flag, without them it pops at once.
        fun onBackPressed() {
            if (hasChanges) {
                confirmDiscardChangesDialog = true
            } else {
                navigator.pop()
            }
        }

        // Enabled while there are unsaved changes or a time picker is shown. A shown picker is
        // closed back to the form. Otherwise, without changes the navigator's own back handling
        // pops the screen, and with changes back opens the discard dialog instead.
        BackHandler(hasChanges || screenContent != MonitorDrugInfusionProfileScreenContent.PROFILE) {
            if (screenContent != MonitorDrugInfusionProfileScreenContent.PROFILE) {
                screenContent = MonitorDrugInfusionProfileScreenContent.PROFILE
            } else {
                onBackPressed()
            }
        }

        // The title, navigation icon and actions are handed to the shared top bar holder from
        // LocalTopBarState on each composition instead of being drawn by this screen.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title),
            navigationIcon = {
                IconButton(
                    onClick = ::onBackPressed,
                ) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                AnimatedVisibility(isPersisted) {
                    IconButton(
                        onClick = viewModel::delete,
                    ) {
                        Icon(Icons.Filled.DeleteForever, contentDescription = null)
                    }
                }

                IconButton(
                    enabled = hasChanges && validation.isValid,
                    onClick = viewModel::save,
                ) {
                    Icon(imageVector = Icons.Filled.Save, contentDescription = null)
                }
            },
        )

        AnimatedContent(
            targetState = screenContent,
            transitionSpec = {
                val direction =
                    when (screenContent) {
                        MonitorDrugInfusionProfileScreenContent.PROFILE -> -1
                        MonitorDrugInfusionProfileScreenContent.START_TIME_PICKER,
                        MonitorDrugInfusionProfileScreenContent.END_TIME_PICKER,
                        -> 1
                    }
                slideInHorizontally { direction * it } togetherWith slideOutHorizontally { -direction * it }
            },
        ) { content ->
            when (content) {
                MonitorDrugInfusionProfileScreenContent.PROFILE -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Each validation flag is paired with its message resource through
                        // errorMessage, and each change callback goes straight to a view model
                        // setter. Changing the drug pushes DrugsListScreen with the current
                        // selection id and viewModel.receiverId. The drug can be chosen only while
                        // the infusion is not yet persisted.
                        MonitorDrugsInfusionProfileView(
                            modifier = Modifier.fillMaxSize(),
                            selectedDrugItemName = selectedDrugItemName,
                            combinedDrugInfosList = combinedDrugInfosList,
                            startTime = startTimeText,
                            isContinuous = isContinuous,
                            finalTime = finalTimeText,
                            timeUnit = timeUnit,
                            canSelectDrugItem = !isPersisted,
                            selectedDrugItemErrorMessage =
                                errorMessage(validation.selectedDrugItemEmpty, Res.string.selected_drug_empty),
                            amountsErrorMessage =
                                errorMessage(validation.hasEmptyAmount, Res.string.has_empty_amount),
                            finalTimeErrorMessage =
                                errorMessage(
                                    validation.finalTimeIsEarlierThanStartTime,
                                    Res.string.final_time_is_earlier_thant_start_time,
                                ),
                            onDrugChangeRequest = {
                                navigator.push(DrugsListScreen(selectedDrugItemId, viewModel.receiverId))
                            },
                            onDrugClearAction = { viewModel.selectDrugItem(null) },
                            changeTimeUnitRequest = viewModel::setTimeUnit,
                            changeIsContinuousRequest = viewModel::setIsContinuous,
                            changeAmountFromDrugId = viewModel::setAmount,
                            changeDosageUnitFromDrugId = viewModel::setDosageUnit,
                            showStartTimePickerRequest = {
                                screenContent = MonitorDrugInfusionProfileScreenContent.START_TIME_PICKER
                            },
                            showFinalTimePickerRequest = {
                                screenContent = MonitorDrugInfusionProfileScreenContent.END_TIME_PICKER
                            },
                        )

                        // While the view model reports loading, the spinner is layered over the
                        // form inside the same Box.
                        if (loading) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                    }

                    // The dialog is composed only in the form branch, so a flag raised from the
                    // top bar arrow while a picker is open takes effect once the form is shown
                    // again. Confirming clears the flag before popping.
                    if (confirmDiscardChangesDialog) {
                        DiscardChangesDialog(
                            onDismiss = { confirmDiscardChangesDialog = false },
                            onConfirm = {
                                confirmDiscardChangesDialog = false
                                navigator.pop()
                            },
                        )
                    }
                }

                MonitorDrugInfusionProfileScreenContent.START_TIME_PICKER -> {
                    val timeZone = TimeZone.currentSystemDefault()
                    // Presets the picker from the stored start time converted to the device's
                    // zone; with no start time it falls back to nowUtc, so a null start at 14:05
                    // local time opens the picker at hour 14, minute 5. Keyed on the time and
                    // zone, the pair is recomputed only when either changes.
                    val (hour, minute) = remember(startTime, timeZone) {
                        Instant.fromEpochMilliseconds(startTime ?: nowUtc())
                            .toLocalDateTime(timeZone)
                            .let { (it.hour to it.minute) }
                    }
                    // A chosen time passes only hour and minute to setStartTime and returns to the
                    // form; dismissing returns to the form without calling the view model.
                    CustomTimePickerView(
                        modifier = Modifier.fillMaxSize(),
                        title = stringResource(Res.string.select_start_time_text),
                        selectedHour = hour,
                        selectedMinute = minute,
                        onDismissRequest = { screenContent = MonitorDrugInfusionProfileScreenContent.PROFILE },
                        onTimeChanged = { h, m ->
                            viewModel.setStartTime(h, m)
                            screenContent = MonitorDrugInfusionProfileScreenContent.PROFILE
                        },
                    )
                }

                MonitorDrugInfusionProfileScreenContent.END_TIME_PICKER -> {
                    val timeZone = TimeZone.currentSystemDefault()
                    // Same preset as the start picker, taken from finalTime, or from the current
                    // time while no end time is set.
                    val (hour, minute) = remember(finalTime, timeZone) {
                        Instant.fromEpochMilliseconds(finalTime ?: nowUtc())
                            .toLocalDateTime(timeZone)
                            .let { it.hour to it.minute }
                    }
                    // The chosen end time goes to setFinalTime without checking it against the
                    // start here; an end before the start is reported back through
                    // validation.finalTimeIsEarlierThanStartTime and shown on the form.
                    CustomTimePickerView(
                        modifier = Modifier.fillMaxSize(),
                        title = stringResource(Res.string.select_end_time_text),
                        selectedHour = hour,
                        selectedMinute = minute,
                        onDismissRequest = { screenContent = MonitorDrugInfusionProfileScreenContent.PROFILE },
                        onTimeChanged = { h, m ->
                            viewModel.setFinalTime(h, m)
                            screenContent = MonitorDrugInfusionProfileScreenContent.PROFILE
                        },
                    )
                }
            }
        }
    }
}

/**
 * Maps each notification to its localized text with the suspending getString, which is why it runs
 * inside the effect's collector. The when has no else branch, so a new notification type needs its
 * own case here before this compiles.
 */
private suspend fun MonitorDrugInfusionProfileNotification.getMessage(): String = when (this) {
    MonitorDrugInfusionProfileNotification.FailedToLoadMonitorDrugInfusion -> getString(Res.string.failed_to_load_drug_infusion)
    MonitorDrugInfusionProfileNotification.FailedToDeleteMonitorDrugInfusion -> getString(Res.string.failed_to_delete_drug_infusion)
    MonitorDrugInfusionProfileNotification.FailedToSaveMonitorDrugInfusion -> getString(Res.string.failed_to_save_drug_infusion)
    MonitorDrugInfusionProfileNotification.FailedToLoadDrugItems -> getString(Res.string.failed_to_load_drugs)
    MonitorDrugInfusionProfileNotification.MonitorDrugInfusionSaved -> getString(Res.string.drug_infusion_saved)
}
