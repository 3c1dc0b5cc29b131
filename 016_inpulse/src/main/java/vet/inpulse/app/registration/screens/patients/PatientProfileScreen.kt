/*
 * Provides the screen that creates or edits one patient's profile. `Content` collects the view
 * model's state flows into Compose state and passes them to `PatientProfileView`. The view's
 * callbacks either change view model fields, push the owner, species and breed picker screens, or
 * open dialogs for birthdate, new record type, delete and discard. A `LaunchedEffect` starts
 * long-running collectors that turn notifications into snackbars, pop the screen after a deletion
 * and, when a receiver is given, hand each saved patient back. Back navigation goes through
 * `onBackPressed`, which asks for confirmation while there are unsaved changes.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.annotation.InternalVoyagerApi
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.edit_patient
import zalnenex.app.generated.resources.export_json_success
import zalnenex.app.generated.resources.failed_to_delete_patient
import zalnenex.app.generated.resources.failed_to_export_json
import zalnenex.app.generated.resources.failed_to_export_json_no_data
import zalnenex.app.generated.resources.failed_to_load_breed_on_change_breed
import zalnenex.app.generated.resources.failed_to_load_owner_on_change_owner
import zalnenex.app.generated.resources.failed_to_load_patient
import zalnenex.app.generated.resources.failed_to_load_species_on_change_species
import zalnenex.app.generated.resources.failed_to_save_patient
import zalnenex.app.generated.resources.patient_saved
import zalnenex.app.generated.resources.error_when_specie_is_empty
import zalnenex.app.generated.resources.name_cannot_be_empty
import zalnenex.app.generated.resources.new_patient
import zalnenex.app.generated.resources.patient_delete_confirmation
import kotlinx.coroutines.launch
import okio.Path
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.LocalCalendarLocale
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.owners.OwnerListScreen
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.viewModels.RegistrationViewModel
import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.registration.viewModels.patients.ChangeBreedRequest
import vet.inpulse.app.registration.viewModels.patients.ChangeSpeciesRequest
import vet.inpulse.app.registration.viewModels.patients.PatientProfileViewModel
import vet.inpulse.app.registration.viewModels.patients.PatientRegistrationNotification
import vet.inpulse.app.registration.views.patient.NewAcquisitionSelectorDialog
import vet.inpulse.app.registration.views.patient.PatientProfileView
import vet.inpulse.app.registration.views.shared.AgePickerDialog
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.app.util.perPlatformSelectFolder
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StringsRepository
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.uuid.Uuid

/**
 * `patientId` identifies the patient loaded into the view model. `patientName` is an optional name
 * applied once on first entry. `receiverId` is set only when a saved patient must be reported back
 * to a picker through the event bus.
 */
class PatientProfileScreen(
    val patientId: Uuid,
    private val patientName: String?,
    private val receiverId: Uuid?,
) : Screen {

    /**
     * The key embeds `patientId`, so profiles of different patients on the same navigator stack
     * are told apart and get their own screen models.
     */
    override val key: String = "PatientProfileScreen+$patientId"

    @OptIn(ExperimentalMaterial3Api::class, ExperimentalTime::class, InternalVoyagerApi::class)
    @Composable
    override fun Content() {
        // Created once per screen key and kept across recompositions; every flow collected below
        // comes from this instance.
        val viewModel: PatientProfileViewModel =
            rememberScreenModel { PatientProfileViewModel(patientId) }
        // Opens existing records from the exam list and new records from the type selector.
        val registrationManager = koinInject<RegistrationViewModel>()
        val eventBus = koinInject<RegistrationAppEventBus>()
        val stringsRepository = koinInject<StringsRepository>()
        val inpulseSettings = koinInject<InpulseSettings>()
        val pickerScope = rememberCoroutineScope()
        val navigator = LocalNavigator.currentOrThrow
        val snackbar = LocalSnackbarSender.current

        // Each `collectAsState` recomposes the screen when the matching view model flow emits; the
        // values below are snapshots for the current composition.
        val name by viewModel.name.collectAsState()
        val gender by viewModel.gender.collectAsState()
        val weight by viewModel.weight.collectAsState()
        val species by viewModel.species.collectAsState()
        val breed by viewModel.breed.collectAsState()
        val selectedOwner by viewModel.owner.collectAsState()
        val ownerNameDeprecated by viewModel.ownerNameDeprecated.collectAsState()
        // Reads the same flow as `species`; this name is used when building picker arguments.
        val selectedSpecies by viewModel.species.collectAsState()
        val selectedBreed by viewModel.breed.collectAsState()
        // Epoch milliseconds, or null when no birthdate is set; used both for the age text and as
        // the date picker's initial selection.
        val selectedBirthDate by viewModel.birthdate.collectAsState()
        // Year and month fields that preset the age picker; both fall back to 0 when null.
        val birthdateAsYearAndMonth by viewModel.birthdateAsYearAndMonth.collectAsState()
        val recordsFromPatient by viewModel.recordsFromPatient.collectAsState()
        val loading by viewModel.loading.collectAsState()
        val validation by viewModel.validationState.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val canShowNewRecordButton by viewModel.canShowNewRecordButton.collectAsState()
        val isPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val batchExportSelectedLeads by viewModel.batchExportSelectedLeads.collectAsState()
        val batchExportState by viewModel.batchExportState.collectAsState()

        // Export folder chosen with the platform folder picker
        var selectedExportFolderPath by remember { mutableStateOf<Path?>(null) }
        // Exam type filters of the patient's exam list
        var patientExamsFilters by remember { mutableStateOf(emptyList<RecordFilter>()) }

        // Age text comes from `StringsRepository.getAge`; with no birthdate it stays null, so the
        // view gets no birthdate text.
        val selectedBirthdateText by derivedStateOf {
            selectedBirthDate?.let { stringsRepository.getAge(it) }
        }
        // Recomputed when `isPersisted` changes, so after the first save the title switches from
        // the new-patient string to the edit string.
        val title by remember(isPersisted) { derivedStateOf {
            if (isPersisted) Res.string.edit_patient else Res.string.new_patient
        }}
        // The dialog flags use `rememberSaveable`, so an open dialog survives configuration
        // changes.
        val isShowingBirthdateDialog = rememberSaveable { mutableStateOf(false) }
        val showRecordsTypeToSelect = rememberSaveable { mutableStateOf(false) }
        // Plain `remember`, so the delete confirmation does not reopen after the activity is
        // recreated.
        val confirmExamDeleteDialog = remember { mutableStateOf(false) }
        val confirmDiscardChangesDialog = rememberSaveable { mutableStateOf(false) }
        // Saveable, so the once-only name application holds across recreation as well as re-entry.
        var initialNameApplied by rememberSaveable { mutableStateOf(false) }


        // Keyed on the view model, this restarts whenever the screen re-enters composition (e.g.
        // after returning from a pushed screen); the saved flag applies the name argument only
        // once, so it does not overwrite later edits.
        LaunchedEffect(viewModel) {
            if (!initialNameApplied) {
                patientName?.let { viewModel.changeName(it) }
                initialNameApplied = true
            }

            // Each collector runs in its own child coroutine of the effect. They run side by side,
            // since each `collect` never returns, and all of them are cancelled when the effect
            // leaves composition.
            launch { viewModel.saveSnackbar(snackbar) }
            launch { viewModel.navigate(navigator) }
            // The receiver collector is started only when `receiverId` is present.
            receiverId?.let { launch { viewModel.openReceiver(eventBus, this@PatientProfileScreen, navigator) } }
        }

        // Unsaved changes ask for confirmation before leaving
        fun onBackPressed() {
            // `hasChanges` comes from the view model and reflects edits that are not yet saved.
            if (hasChanges) {
                confirmDiscardChangesDialog.value = true
            } else {
                navigator.pop()
            }
        }

        // Intercepts system back only while there are changes; otherwise the navigator's default
        // back handling pops the screen.
        BackHandler(hasChanges, ::onBackPressed)

        // Top bar content is set on every composition. Save is enabled only when there are changes
        // and validation passes, so an unchanged or invalid form cannot be saved.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title),
            navigationIcon = {
                IconButton(
                    onClick = ::onBackPressed,
                    modifier = Modifier.testTag("patientProfileBackButton"),
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                AnimatedVisibility(isPersisted) {
                    // Delete is offered only for a persisted patient, and it opens a confirmation
                    // dialog instead of deleting directly.
                    IconButton(onClick = { confirmExamDeleteDialog.value = true }) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
                IconButton(
                    onClick = viewModel::save,
                    modifier = Modifier.testTag("patientProfileSaveTestTag"),
                    enabled = hasChanges && validation.isValid,
                ) {
                    Icon(Icons.Default.Check, contentDescription = null)
                }
            },
        )
        // Children are drawn in order, so the dialogs and the loading overlay placed after the
        // view appear above it.
        Box(
            modifier = Modifier
                .testTag("patientProfileScreen")
                .fillMaxSize()
                .padding(16.dp, 8.dp),
            contentAlignment = Alignment.TopStart
        ) {

            // Missing values are replaced before display: the owner name falls back to
            // `ownerNameDeprecated`, gender to `UNKNOWN`, and species and breed names to an empty
            // string. Clear actions send `Empty` requests or null. Picker screens receive the
            // current selection and `viewModel.id`. Only `FromDb` species and breeds pass an id;
            // any other kind passes null, so the picker starts with nothing selected.
            PatientProfileView(
                modifier = Modifier.fillMaxSize(),
                nameErrorMessage = errorMessage(validation.nameEmpty, Res.string.name_cannot_be_empty),
                speciesErrorMessage = errorMessage(validation.speciesEmpty, Res.string.error_when_specie_is_empty),
                syncErrorMessage = syncError,
                patientName = name,
                ownerName = selectedOwner?.name ?: ownerNameDeprecated,
                gender = gender ?: Gender.UNKNOWN,
                weight = weight,
                speciesName = species?.name ?: "",
                breedName = breed?.name ?: "",
                birthdate = selectedBirthdateText,
                recordsFromPatient = recordsFromPatient,
                canShowNewRecordButton = canShowNewRecordButton,
                patientExamsFilters = patientExamsFilters,
                onPatientExamsFiltersChanged = { patientExamsFilters = it },
                onNameChanged = viewModel::changeName,
                onGenderChanged = viewModel::changeGender,
                onWeightChanged = viewModel::changeWeight,
                onSpeciesClearAction = { viewModel.changeSpecies(ChangeSpeciesRequest.Empty) },
                onBreedClearAction = { viewModel.changeBreed(ChangeBreedRequest.Empty) },
                onWeightClearAction = { viewModel.changeWeight("") },
                onBirthdateChangeRequest = { isShowingBirthdateDialog.value = true },
                onBirthdateClearAction = { viewModel.changeBirthdate(null) },
                onOwnerClearAction = { viewModel.changeOwner(null) },
                onOwnerChangeRequest = {
                    navigator.push(
                        OwnerListScreen(
                            selectedOwner?.id,
                            viewModel.id
                        )
                    )
                },
                onSpeciesChangeRequest = {
                    navigator.push(
                        SpeciesListScreen(
                            (selectedSpecies as? PatientSpecies.FromDb)?.speciesId,
                            viewModel.id
                        )
                    )
                },
                onBreedChangeRequest = {
                    navigator.push(
                        BreedsListScreen(
                            (selectedSpecies as? PatientSpecies.FromDb)?.speciesId,
                            (selectedBreed as? PatientBreed.FromDb)?.breedId,
                            viewModel.id
                        )
                    )
                },
                onSelectExamRequest = { item -> registrationManager.openRecord(item.recordType, item.recordId, patientId) },
                onCreateNewRecordRequest = { showRecordsTypeToSelect.value = true },
            )

            // The dialog offers two ways to set the birthdate, an exact date and an age given as
            // year and month. Both close the dialog after updating the view model, and dismissing
            // it just closes it.
            if (isShowingBirthdateDialog.value) {
                // Read once into a local so month and year come from the same snapshot.
                val birthdateYM = birthdateAsYearAndMonth
                AgePickerDialog(
                    birthdateYM?.month ?: 0,
                    birthdateYM?.year ?: 0,
                    DatePickerState(
                        locale = LocalCalendarLocale.currentOrThrow,
                        initialSelectedDateMillis = selectedBirthDate,
                        initialDisplayedMonthMillis = selectedBirthDate
                            ?: Clock.System.now().toEpochMilliseconds(),
                        initialDisplayMode = DisplayMode.Picker,
                    ),
                    0..99,
                    { isShowingBirthdateDialog.value = false },
                    { datePickerState ->
                        viewModel.changeBirthdate(
                            datePickerState.selectedDateMillis
                        )
                        // Cleared after the update, so the dialog closes only once the new date
                        // has been handed to the view model.
                        isShowingBirthdateDialog.value = false
                    }
                ) { year, month ->
                    viewModel.setAgeByMonthAndYear(year, month)
                    // The age path calls `setAgeByMonthAndYear(year, month)` in that argument
                    // order, even though the lambda receives year first as well.
                    isShowingBirthdateDialog.value = false

                }
            }
            // Picking a type opens a new record under a freshly generated `Uuid.random()` for this
            // patient, then closes the selector.
            if (showRecordsTypeToSelect.value) {
                NewAcquisitionSelectorDialog(
                    { type ->
                        registrationManager.openRecord(
                            type,
                            Uuid.random(),
                            patientId,
                        )
                        showRecordsTypeToSelect.value = false
                    },
                    { showRecordsTypeToSelect.value = false },
                )
            }

            // Drawn last in the `Box`, so the spinner covers the form while the view model reports
            // loading.
            if (loading) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        }
        // Placed outside the `Box`. Confirming closes the dialog before calling `delete`; leaving
        // the screen happens later, when `navigate` sees `onDeleted` emit.
        if (confirmExamDeleteDialog.value) {
            ConfirmDialog(
                title = stringResource(Res.string.patient_delete_confirmation),
                onDismissRequest = { confirmExamDeleteDialog.value = false },
                confirmButton = {
                    Button(
                        onClick = {
                            confirmExamDeleteDialog.value = false
                            viewModel.delete()
                        },
                        colors = ButtonDefaults.buttonColors().copy(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer
                        ),
                    ) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
            )
        }

        // Confirming discards by popping without saving; dismissing keeps the user on the form
        // with the edits intact.
        if (confirmDiscardChangesDialog.value) {
            DiscardChangesDialog(
                onDismiss = { confirmDiscardChangesDialog.value = false },
                onConfirm = {
                    confirmDiscardChangesDialog.value = false
                    navigator.pop()
                },
            )
        }
    }

    /**
     * The profile was opened from a patient picker: each saved patient is handed back to the
     * picker's receiver, then both the profile and the picker are left.
     */
    private suspend fun PatientProfileViewModel.openReceiver(
        eventBus: RegistrationAppEventBus,
        screen: PatientProfileScreen,
        navigator: Navigator,
    ) {
        // Without a receiver there is nothing to report, so the function returns and collects
        // nothing.
        val receiver = screen.receiverId ?: return
        // Every emission of `onSaved` sends `PatientPicked` with the receiver and the saved id,
        // then pops twice: once to leave this profile and once to leave the screen beneath it.
        onSaved.collect { savedPatientId ->
            eventBus.sendEvent(RegistrationAppEvent.PatientPicked(receiver, savedPatientId))
            navigator.pop()
            navigator.pop()
        }
    }
}

/**
 * Shows every notification of the patient profile in the snackbar, at the notification's level.
 */
private suspend fun PatientProfileViewModel.saveSnackbar(snackbarSender: AppSnackbarSender) {
    // Each notification is turned into a localized string through the suspending `getMessage`,
    // then sent with the notification's own level.
    notifications.collect { notification ->
        snackbarSender.send(
            AppNotificationContent(AppSnackbarVisuals(message = notification.getMessage(), level = notification.level))
        )
    }
}

/**
 * Leaves the profile once the patient is deleted.
 */
private suspend fun PatientProfileViewModel.navigate(navigator: Navigator) {
    // Every deletion event pops the navigator once.
    onDeleted.collect { navigator.pop() }
}

/**
 * Used as an expression with no `else`, this `when` must cover every
 * `PatientRegistrationNotification` case. Adding a case without a string here fails to compile
 * instead of showing an empty snackbar.
 */
private suspend fun PatientRegistrationNotification.getMessage(): String = getString(
    when (this) {
        PatientRegistrationNotification.FailedToLoadPatient -> Res.string.failed_to_load_patient
        PatientRegistrationNotification.FailedToSavePatient -> Res.string.failed_to_save_patient
        PatientRegistrationNotification.FailedToDeletePatient -> Res.string.failed_to_delete_patient
        PatientRegistrationNotification.FailedToLoadOwner -> Res.string.failed_to_load_owner_on_change_owner
        PatientRegistrationNotification.FailedToLoadSpecies -> Res.string.failed_to_load_species_on_change_species
        PatientRegistrationNotification.FailedToLoadBreed -> Res.string.failed_to_load_breed_on_change_breed
        PatientRegistrationNotification.PatientSaved -> Res.string.patient_saved
        PatientRegistrationNotification.EcgBatchExportSuccess -> Res.string.export_json_success
        PatientRegistrationNotification.EcgBatchExportNoEcgExams -> Res.string.failed_to_export_json_no_data
        PatientRegistrationNotification.EcgBatchExportFailed -> Res.string.failed_to_export_json
    }
)
