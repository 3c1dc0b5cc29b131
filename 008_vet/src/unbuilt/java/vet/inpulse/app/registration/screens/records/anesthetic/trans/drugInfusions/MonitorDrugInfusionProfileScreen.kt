/*
 * Shows the form for creating or editing a drug infusion on an anesthetic record, with a profile
 * form and two date-time picker pages sharing one animated area. The screen builds a view model
 * from the infusion and record ids, collects its flows as Compose state, and passes those values
 * and the view-model callbacks down to the page being shown. A saveable state value decides which
 * page is visible; the picker callbacks send times to the view model and set that value. Back
 * presses while there are unsaved changes open a discard dialog instead of leaving. View-model
 * events either pop the screen or show snackbars.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.edit_drug_infusion
import zalnenex.app.generated.resources.new_drug_infusion
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionId
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Both ids are held only so they can be wrapped into a MonitorDrugInfusionId when the view model
 * is first created.
 */
class MonitorDrugInfusionProfileScreen(
    private val drugInfusionId: Uuid,
    private val recordId: Uuid
) : Screen {

    @Composable
    override fun Content() {
        val stringsRepository = koinInject<StringsRepository>()
        // rememberScreenModel runs this factory once for the screen and reuses the same view model
        // on recomposition, so the ids captured here are the ones it keeps.
        val viewModel = rememberScreenModel {
            MonitorDrugInfusionProfileViewModel(
                MonitorDrugInfusionId(
                    drugInfusionId,
                    recordId
                )
            )
        }
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        val selectedDrugItem by viewModel.selectedDrugItem.collectAsState()
        // selectedDrug is the item id collected from selectedDrugItemId and goes to the profile
        // section as drug, while the display name below comes from the whole selectedDrugItem.
        val selectedDrug by viewModel.selectedDrugItemId.collectAsState()
        val combinedDrugInfosList by viewModel.combinedDrugInfosList.collectAsState()
        val startTime by viewModel.startTime.collectAsState()
        val isContinuous by viewModel.isContinuous.collectAsState()
        val finalTime by viewModel.finalTime.collectAsState()
        val timeUnit by viewModel.timeUnit.collectAsState()
        val validation by viewModel.validationState.collectAsState()
        val loading by viewModel.loading.collectAsState()
        val isPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()

        // Because it reads collected state, the name lookup in stringsRepository runs again
        // whenever the selected item changes; the two formatted times below follow their own time
        // values in the same way.
        val selectedDrugName by derivedStateOf {
            stringsRepository.getDrugName(selectedDrugItem)
        }

        val startTimeFormatted by derivedStateOf {
            stringsRepository.getDateAtTime(startTime)
        }

        val finalTimeFormatted by derivedStateOf {
            stringsRepository.getDateAtTime(finalTime)
        }

        // Keyed on isPersisted, so the remembered value is rebuilt when the infusion becomes
        // persisted and the title changes from the new-infusion string to the edit string.
        val title = remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) Res.string.edit_drug_infusion else Res.string.new_drug_infusion
            }
        }.value

        // Saveable, so the visible page survives configuration changes; it starts on the profile
        // form.
        val state = rememberSaveable {
            mutableStateOf(MonitorDrugInfusionProfileScreenContent.PROFILE)
        }

        // Controls whether the discard dialog is drawn; it is saveable, so an open dialog survives
        // configuration changes.
        val confirmDiscardChanges = rememberSaveable { mutableStateOf(false) }

        // Keyed on the view model, so the event collector starts once and keeps running for the
        // screen's lifetime; Completed pops the screen, and Error and Success messages go to the
        // snackbar sender.
        LaunchedEffect(viewModel) {
            viewModel.events.collect { event ->
                when (event) {
                    MonitorDrugInfusionFormEvent.Completed -> navigator.pop()
                    is MonitorDrugInfusionFormEvent.Error -> snackbarSender.sendError(event.message)
                    is MonitorDrugInfusionFormEvent.Success -> snackbarSender.send(event.message)
                }
            }
        }

        // Used by both the system back handler and the top-bar arrow, so both paths ask for
        // confirmation only when hasChanges is true.
        fun onBackPressed() {
            if (hasChanges)
                confirmDiscardChanges.value = true
            else
                navigator.pop()
        }

        // Enabled only while there are unsaved changes; at other times this handler does not
        // intercept back.
        BackHandler(hasChanges) {
            onBackPressed()
        }

        // The boolean argument is true while either picker page is showing.
        LocalTopBarState.currentOrThrow.properties(
            stringResource(title),
            state.value != MonitorDrugInfusionProfileScreenContent.PROFILE,
            {
                IconButton(onClick = ::onBackPressed) {
                    Icon(
                        Icons.AutoMirrored.Default.ArrowBack,
                        "Back",
                        Modifier.size(28.dp)
                    )
                }
            },
            {
                // The form must be valid, and then either edited or not yet saved: a new, valid
                // infusion with no edits can be saved, while an unchanged persisted one cannot.
                IconButton(
                    onClick = viewModel::onSave,
                    enabled = (hasChanges || !isPersisted) && validation.isValid
                ) {
                    Icon(
                        Icons.Default.Done,
                        "Save",
                        Modifier.size(28.dp)
                    )
                }
            }
        )

        AnimatedContent(
            targetState = state.value,
            transitionSpec = {
                // Pickers slide in from the right, the profile from the left
                val directionMultiplier = when (state.value) {
                    // With a multiplier of -1, the profile enters at minus its full width (from
                    // the left) and the picker leaves at plus its width. A multiplier of 1 does
                    // the opposite for a picker. state.value already holds the target page when
                    // the transition spec is read.
                    MonitorDrugInfusionProfileScreenContent.PROFILE -> -1f
                    MonitorDrugInfusionProfileScreenContent.START_TIME_PICKER,
                    MonitorDrugInfusionProfileScreenContent.END_TIME_PICKER -> 1f
                }

                slideInHorizontally { (it * directionMultiplier).toInt() } togetherWith slideOutHorizontally { (-it * directionMultiplier).toInt() }
            },
        ) { target ->
            when (target) {
                // onDrugInfoSelected maps the chosen info back to its item through itemForInfo;
                // when that returns null, the current selection is left unchanged.
                MonitorDrugInfusionProfileScreenContent.PROFILE -> MonitorDrugInfusionProfileSection(
                    drug = selectedDrug,
                    drugName = selectedDrugName,
                    combinedDrugInfosList = combinedDrugInfosList,
                    onDrugSelected = viewModel::onDrugSelected,
                    onDrugInfoSelected = {
                        combinedDrugInfosList.itemForInfo(it)?.let(viewModel::onDrugSelected)
                    },
                    startTime = startTime,
                    startTimeFormatted = startTimeFormatted,
                    isContinuous = isContinuous,
                    onContinuousChanged = viewModel::onContinuousChanged,
                    finalTime = finalTime,
                    finalTimeFormatted = finalTimeFormatted,
                    timeUnit = timeUnit,
                    onTimeUnitChanged = viewModel::onTimeUnitChanged,
                    onDateClicked = {
                        state.value = MonitorDrugInfusionProfileScreenContent.START_TIME_PICKER
                    },
                    onEndDateClicked = {
                        state.value = MonitorDrugInfusionProfileScreenContent.END_TIME_PICKER
                    },
                    isAdministeredElsewhere = isPersisted,
                    validationState = validation,
                    loading = loading
                )

                // Choosing a start time saves it to the view model and returns straight to the
                // profile form.
                MonitorDrugInfusionProfileScreenContent.START_TIME_PICKER -> EnhancedDateTimePickerPage(
                    dateTime = startTime,
                    onDateTimeChanged = { newTime ->
                        viewModel.onStartDateChanged(newTime)
                        state.value = MonitorDrugInfusionProfileScreenContent.PROFILE
                    },
                    onBack = {
                        state.value = MonitorDrugInfusionProfileScreenContent.PROFILE
                    }
                )

                // onFinalTimeChanged is passed on directly, so choosing an end time does not
                // change the page; only onBack returns to the profile.
                MonitorDrugInfusionProfileScreenContent.END_TIME_PICKER -> EnhancedDateTimePickerPage(
                    dateTime = finalTime,
                    onDateTimeChanged = viewModel::onFinalTimeChanged,
                    onBack = {
                        state.value = MonitorDrugInfusionProfileScreenContent.PROFILE
                    }
                )
            }

            when {
                // The dialog is drawn inside the animated content after the current page.
                // Discarding clears the flag and pops the screen, and backing out only clears the
                // flag, which leaves the edits in place.
                confirmDiscardChanges.value -> DiscardChangesDialog(
                    onDiscardChanges = {
                        confirmDiscardChanges.value = false
                        navigator.pop()
                    },
                    onBack = {
                        confirmDiscardChanges.value = false
                    }
                )
            }
        }
    }
}
