/*
 * Draws one of three contents for editing a drug infusion profile: the profile form with its
 * validation messages, a loading overlay and a discard dialog, or a full-size time picker for the
 * start or the end time. The caller supplies every value as a State handle, so reading it inside
 * invoke recomposes when it changes. User actions go to the view model, push or pop the navigator,
 * or write screenContent to ask for another content. Which branch is drawn depends only on the
 * targetState passed in.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.navigator.Navigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.final_time_is_earlier_thant_start_time
import zalnenex.app.generated.resources.has_empty_amount
import zalnenex.app.generated.resources.select_end_time_text
import zalnenex.app.generated.resources.select_start_time_text
import zalnenex.app.generated.resources.selected_drug_empty

import kotlin.time.Instant

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.DrugInfos
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileValidationState
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel
import vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions.MonitorDrugsInfusionProfileView
import vet.inpulse.app.registration.views.shared.CustomTimePickerView
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.core.models.model.InfusionTimeUnit

/**
 * Takes State handles rather than plain values so each read happens during composition and is
 * tracked. Only screenContent and confirmDiscardChangesDialog are written here; the other states
 * are only read.
 */
private class MonitorDrugInfusionProfileContentSlot(
    private val selectedDrugItemId: State<Int?>,
    private val selectedDrugItemName: State<String?>,
    private val combinedDrugInfosList: State<List<DrugInfos>>,
    private val startTimeText: State<String?>,
    private val isContinuous: State<Boolean>,
    private val finalTimeText: State<String?>,
    private val timeUnit: State<InfusionTimeUnit?>,
    private val isPersisted: State<Boolean>,
    private val validation: State<MonitorDrugInfusionProfileValidationState>,
    private val loading: State<Boolean>,
    private val startTime: State<Long?>,
    private val finalTime: State<Long?>,
    private val screenContent: MutableState<MonitorDrugInfusionProfileScreenContent>,
    private val confirmDiscardChangesDialog: MutableState<Boolean>,
    private val viewModel: MonitorDrugInfusionProfileViewModel,
    private val navigator: Navigator,
) {

    /**
     * The operator lets an instance be passed wherever a lambda taking an AnimatedContentScope and
     * the target content is expected, the same shape as AnimatedContent's content lambda.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        targetState: MonitorDrugInfusionProfileScreenContent,
    ) {
        // The when covers all three enum values, so no else branch is needed.
        when (targetState) {
            MonitorDrugInfusionProfileScreenContent.PROFILE -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Each validation flag becomes its message through errorMessage, paired with
                    // the matching string resource.
                    val validation by validation
                    // The form does not pick drugs itself. Selecting pushes DrugsListScreen with
                    // the current id and the view model's receiverId, and clearing calls
                    // selectDrugItem(null). Once the profile is persisted, drugsCanNotBeChanged is
                    // true. The time buttons only switch screenContent to a picker.
                    MonitorDrugsInfusionProfileView(
                        modifier = Modifier.fillMaxSize(),
                        selectedDrugItemName = selectedDrugItemName.value,
                        combinedDrugInfosList = combinedDrugInfosList.value,
                        startTimeText = startTimeText.value,
                        isContinuous = isContinuous.value,
                        finalTimeText = finalTimeText.value,
                        timeUnit = timeUnit.value,
                        drugsCanNotBeChanged = isPersisted.value,
                        selectedDrugItemEmptyErrorMessage = validation.selectedDrugItemEmpty
                            .errorMessage(Res.string.selected_drug_empty),
                        hasEmptyAmountErrorMessage = validation.hasEmptyAmount
                            .errorMessage(Res.string.has_empty_amount),
                        finalTimeIsEarlierThanStartTimeErrorMessage = validation.finalTimeIsEarlierThanStartTime
                            .errorMessage(Res.string.final_time_is_earlier_thant_start_time),
                        onSelectDrugItemClick = {
                            navigator.push(
                                DrugsListScreen(
                                    initialDrugItemId = selectedDrugItemId.value,
                                    receiverId = viewModel.receiverId,
                                )
                            )
                        },
                        onSelectDrugItemClearClick = { viewModel.selectDrugItem(null) },
                        onIsContinuousChanged = viewModel::onIsContinuousChanged,
                        onTimeUnitChanged = viewModel::onTimeUnitChanged,
                        onDoseChanged = viewModel::setDose,
                        onRateChanged = viewModel::setRate,
                        onSetStartTimeClick = {
                            screenContent.value = MonitorDrugInfusionProfileScreenContent.START_TIME_PICKER
                        },
                        onSetFinalTimeClick = {
                            screenContent.value = MonitorDrugInfusionProfileScreenContent.END_TIME_PICKER
                        },
                    )
                    // It is composed after the form inside the same Box, so the centered spinner
                    // is drawn on top of the form while loading is true.
                    if (loading.value) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }

                // The dialog only appears in the PROFILE branch; the flag is set to true
                // elsewhere. Dismissing just clears the flag. Discarding clears it first and then
                // pops the navigator, which leaves this screen.
                if (confirmDiscardChangesDialog.value) {
                    DiscardChangesDialog(
                        onDismissRequest = { confirmDiscardChangesDialog.value = false },
                        onDiscardChanges = {
                            confirmDiscardChangesDialog.value = false
                            navigator.pop()
                        }
                    )
                }
            }

            // The start picker writes only through the view model and returning to the form on
            // dismiss.
            MonitorDrugInfusionProfileScreenContent.START_TIME_PICKER -> {
                val tz = TimeZone.currentSystemDefault()
                // Keying on startTime.value and tz rebuilds the local time when either changes.
                // With a null start time it falls back to nowUtc(), read once when the value is
                // rebuilt, so the shown time does not keep advancing. Example: startTime 0 in a
                // UTC zone gives 1970-01-01T00:00, so the picker opens at hour 0, minute 0.
                val selectedLocalTime by remember(
                    key1 = startTime.value,
                    key2 = tz,
                ) {
                    derivedStateOf {
                        Instant.fromEpochMilliseconds(
                            epochMilliseconds = startTime.value ?: nowUtc()
                        ).toLocalDateTime(timeZone = tz)
                    }
                }
                val dialogTitle = stringResource(Res.string.select_start_time_text)
                // Dismissing sets screenContent back to PROFILE. Confirming only passes the hour
                // and minute to setStartTime and does not change screenContent here.
                CustomTimePickerView(
                    modifier = Modifier.fillMaxSize(),
                    titleText = dialogTitle,
                    initialHour = selectedLocalTime.hour,
                    initialMinute = selectedLocalTime.minute,
                    onDismissRequest = { screenContent.value = MonitorDrugInfusionProfileScreenContent.PROFILE },
                    onConfirm = { hour, minute -> viewModel.setStartTime(hour, minute) }
                )
            }

            // Mirrors the start picker but reads finalTime, uses the end-time title and confirms
            // through setFinalTime.
            MonitorDrugInfusionProfileScreenContent.END_TIME_PICKER -> {
                val tz = TimeZone.currentSystemDefault()
                // The same keyed remember as the start picker: it falls back to the current time
                // when finalTime is null, and it is rebuilt only when finalTime.value or the time
                // zone changes.
                val selectedLocalTime by remember(
                    key1 = finalTime.value,
                    key2 = tz,
                ) {
                    derivedStateOf {
                        Instant.fromEpochMilliseconds(
                            epochMilliseconds = finalTime.value ?: nowUtc()
                        ).toLocalDateTime(timeZone = tz)
                    }
                }
                val dialogTitle = stringResource(Res.string.select_end_time_text)
                // Dismissing returns to the profile form. Confirming forwards the chosen hour and
                // minute to setFinalTime without switching content here.
                CustomTimePickerView(
                    modifier = Modifier.fillMaxSize(),
                    titleText = dialogTitle,
                    initialHour = selectedLocalTime.hour,
                    initialMinute = selectedLocalTime.minute,
                    onDismissRequest = { screenContent.value = MonitorDrugInfusionProfileScreenContent.PROFILE },
                    onConfirm = { hour, minute -> viewModel.setFinalTime(hour, minute) }
                )
            }
        }
    }
}
