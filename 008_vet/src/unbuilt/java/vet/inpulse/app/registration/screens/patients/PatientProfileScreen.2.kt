/*
 * Renders a Voyager screen that shows and edits one patient's profile. Each piece of patient state
 * is a flow on PatientProfileViewModel, collected as Compose state and passed into
 * PatientProfileView. The view's callbacks either call the model's change methods or push owner,
 * species or breed list screens carrying the model's id. A LaunchedEffect keyed on the model
 * starts the sync-error, navigation and optional receiver coroutines. Saveable local flags open
 * the age picker, record-type, delete and discard dialogs, and unsaved changes send back presses
 * through the discard dialog.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.edit_patient
import zalnenex.app.generated.resources.error_when_specie_is_empty
import zalnenex.app.generated.resources.name_cannot_be_empty
import zalnenex.app.generated.resources.new_patient
import zalnenex.app.generated.resources.patient_delete_confirmation
import kotlinx.coroutines.launch
import kotlin.time.Clock
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalCalendarLocale
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.owners.OwnerListScreen
import vet.inpulse.app.registration.viewModels.RegistrationViewModel
import vet.inpulse.app.registration.viewModels.patients.ChangeBreedRequest
import vet.inpulse.app.registration.viewModels.patients.ChangeSpeciesRequest
import vet.inpulse.app.registration.viewModels.patients.PatientProfileViewModel
import vet.inpulse.app.registration.views.patient.NewAcquisitionSelectorDialog
import vet.inpulse.app.registration.views.patient.PatientProfileView
import vet.inpulse.app.registration.views.shared.AgePickerDialog
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.repository.StringsRepository

/**
 * patientId picks the patient and forms the screen key, patientName is an optional name applied
 * once on first launch, and a non-null receiverId adds the receiver-handling coroutine.
 */
@OptIn(ExperimentalMaterial3Api::class)
class PatientProfileScreen(
    val patientId: Uuid,
    private val patientName: String?,
    internal val receiverId: Uuid?
) : Screen {
    /**
     * Voyager scopes screen models by this key, so each patient id gets its own
     * PatientProfileViewModel, and two screens for one id share a key.
     */
    override val key = "PatientProfileScreen+$patientId"

    @Composable
    override fun Content() {
        // Built once per screen key and kept across recompositions; every flow below and every
        // callback reads from this instance.
        val viewModel = rememberScreenModel { PatientProfileViewModel(patientId) }
        val registrationManager: RegistrationViewModel = koinInject()
        val eventBus: RegistrationAppEventBus = koinInject()
        val stringsRepository: StringsRepository = koinInject()
        val navigator =  LocalNavigator.currentOrThrow
        val snackbarSender: AppSnackbarSender =  LocalSnackbarSender.current
        val name by viewModel.name.collectAsState()
        val gender by viewModel.gender.collectAsState()
        val weight by viewModel.weight.collectAsState()
        val species by viewModel.species.collectAsState()
        val breed by viewModel.breed.collectAsState()
        val selectedOwner by viewModel.owner.collectAsState()
        val ownerNameDeprecated by viewModel.ownerNameDeprecated.collectAsState()
        // These read the same flows as species and breed, and they serve as remember keys, so the
        // species and breed navigation lambdas are rebuilt whenever the selection changes.
        val selectedSpecies by viewModel.species.collectAsState()
        val selectedBreed by viewModel.breed.collectAsState()
        val selectedBirthDate by viewModel.birthdate.collectAsState()
        val birthdateAsYearAndMonth by viewModel.birthdateAsYearAndMonth.collectAsState()
        val recordsFromPatient by viewModel.recordsFromPatient.collectAsState()
        val loading by viewModel.loading.collectAsState()
        val validation by viewModel.validationState.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val canShowNewRecordButton by viewModel.canShowNewRecordButton.collectAsState()
        // Drives both the title and the top bar actions, so it flips between the new and edit
        // forms once the patient is persisted.
        val isPersisted by viewModel.isPersisted().collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        // Birthdate millis are turned into age text by the strings repository; with no birthdate
        // the view receives null.
        val selectedBirthdateText by derivedStateOf { selectedBirthDate?.let { stringsRepository.getAge(it) } }
        // Keyed on isPersisted, so the title resource switches between edit_patient and
        // new_patient only when that flag changes.
        val title by remember(isPersisted) { derivedStateOf { if (isPersisted) Res.string.edit_patient else Res.string.new_patient } }
        // The saveable flags survive configuration changes and state restore.
        // confirmExamDeleteDialog uses plain remember, so an open delete dialog is not restored.
        var isShowingBirthdateDialog by rememberSaveable { mutableStateOf(false) }
        var showRecordsTypeToSelect by rememberSaveable { mutableStateOf(false) }
        var confirmExamDeleteDialog by remember { mutableStateOf(false) }
        var confirmDiscardChangesDialog by rememberSaveable { mutableStateOf(false) }
        var initialNameApplied by rememberSaveable { mutableStateOf(false) }
        // Keyed on the model, this runs once per model instance and is cancelled with every child
        // coroutine when Content leaves composition.
        LaunchedEffect(viewModel) {
            // A passed-in name is pushed into the model before the collectors start. The saved flag
            // applies it only once, so a restart on return from a pushed screen keeps later edits.
            if (!initialNameApplied) {
                patientName?.let {
                    viewModel.changeName(it)
                }
                initialNameApplied = true
            }
            // Each collector runs in its own child coroutine, so all of them proceed at once while
            // the effect body itself returns at once.
            launch {
                showSyncErrors(viewModel, snackbarSender)
            }
            launch {
                handleNavigation(viewModel, navigator)
            }
            // Receiver handling starts only when a receiverId was given, and it is handed this
            // screen instance along with the bus and navigator.
            if (receiverId != null) {
                launch {
                    handleReceiver(
                        viewModel,
                        eventBus,
                        this@PatientProfileScreen,
                        navigator
                    )
                }
            }
        }
        // System back is caught only while hasChanges is true. Otherwise BackHandler is disabled
        // and the navigator's default back behaviour applies.
        fun onBackPressed() {
            if (hasChanges) {
                confirmDiscardChangesDialog = true
            } else {
                navigator.pop()
            }
        }
        BackHandler(
            enabled = hasChanges,
            onBack = ::onBackPressed
        )

        // The top bar is set on every composition. Its back icon repeats the rule of
        // onBackPressed: with unsaved changes it opens the discard dialog instead of popping.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title),
            navigationIcon = {
                    ChevronBack(hasChanges, onBack = {
                        if (hasChanges) {
                            confirmDiscardChangesDialog = true
                        } else {
                            navigator.pop()
                        }
                    })
            },
            actions = {
                TopBarActions(viewModel, isPersisted, { confirmExamDeleteDialog = true }, hasChanges, validation)
            },
        )

        Box(
            Modifier
                .testTag("patientProfileScreen")
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The view is always given loading = false, and a separate spinner overlay at the end
            // of this Box shows loading instead.
            PatientProfileView(
                modifier = Modifier.fillMaxSize(),
                nameError = errorMessage(validation.nameEmpty, Res.string.name_cannot_be_empty),
                speciesError = errorMessage(validation.speciesEmpty, Res.string.error_when_specie_is_empty),
                syncError = syncError,
                name = name,
                owner = selectedOwner?.name ?: ownerNameDeprecated,
                gender = gender ?: Gender.UNKNOWN,
                species = species?.name ?: "",
                breed = breed?.name ?: "",
                weight = weight,
                birthdate = selectedBirthdateText,
                records = recordsFromPatient,
                loading = false,
                canAddNewRecord = canShowNewRecordButton,
                eventHistory = emptyList(),
                onSelectAllEvent = {},
                onNameEdit = remember(viewModel) { { viewModel.changeName(it) } },
                onOwnerClick = remember(navigator, viewModel, selectedOwner) {
                    {
                        // The owner list gets the current owner id (null when none) and the
                        // model's id. selectedOwner is a remember key, so the pushed id is never
                        // stale.
                        navigator.push(
                            OwnerListScreen(
                                ownerId = selectedOwner?.id,
                                patientId = viewModel.id
                            )
                        )
                    }
                },
                onGenderEdit = remember(viewModel) { { viewModel.changeGender(it) } },
                onSpeciesClick = remember(navigator, viewModel, selectedSpecies) {
                    {
                        // Only a PatientSpecies.FromDb has a speciesId, so any other species
                        // value, or none, sends currentSpecie = null.
                        navigator.push(
                            SpeciesListScreen(
                                currentSpecie = (selectedSpecies as? PatientSpecies.FromDb)?.speciesId,
                                patientId = viewModel.id
                            )
                        )
                    }
                },
                onBreedClick = remember(navigator, viewModel, selectedSpecies, selectedBreed) {
                    {
                        // The breed list gets both ids by the same rule. A FromDb species with a
                        // non-FromDb breed sends a species id and breedId = null.
                        navigator.push(
                            BreedsListScreen(
                                currentSpecie = (selectedSpecies as? PatientSpecies.FromDb)?.speciesId,
                                breedId = (selectedBreed as? PatientBreed.FromDb)?.breedId,
                                patientId = viewModel.id
                            )
                        )
                    }
                },
                onWeightEdit = remember(viewModel) { { viewModel.changeWeight(it) } },
                onWeightClear = remember(viewModel) { { viewModel.changeWeight("") } },
                onBirthdateClick = remember(isShowingBirthdateDialog) { { isShowingBirthdateDialog = true } },
                onOwnerClear = remember(viewModel) { { viewModel.changeOwner(null) } },
                onSpeciesClear = remember(viewModel) { { viewModel.changeSpecies(ChangeSpeciesRequest.Empty) } },
                onBreedClear = remember(viewModel) { { viewModel.changeBreed(ChangeBreedRequest.Empty) } },
                onBirthdateClear = remember(viewModel) { { viewModel.changeBirthdate(null) } },
                onNewRecordButtonClick = remember(showRecordsTypeToSelect) { { showRecordsTypeToSelect = true } },
                onRecordClick = remember(registrationManager, this@PatientProfileScreen) {
                    { recordItem: RecordItem ->
                        registrationManager.openRecord(recordItem.recordType, recordItem.recordId, patientId)
                    }
                }
            )
            if (isShowingBirthdateDialog) {
                // A missing year or month reaches AgePickerDialog as 0.
                val month: Int? = birthdateAsYearAndMonth?.month
                val year: Int? = birthdateAsYearAndMonth?.year
                // The picker starts on the current birthdate. With none set it shows the current
                // month and has no selected date.
                val state =
                    DatePickerState(
                        locale = LocalCalendarLocale.currentOrThrow,
                        initialSelectedDateMillis = selectedBirthDate,
                        initialDisplayedMonthMillis = selectedBirthDate ?: Clock.System.now().toEpochMilliseconds(),
                        initialDisplayMode = DisplayMode.Picker,
                    )
                // Either path closes the dialog. A picked date stores selectedDateMillis, which
                // may be null, and a confirmed age goes through setAgeByMonthAndYear. periods
                // limits the age choice to 0 through 99.
                AgePickerDialog(
                    month = month ?: 0,
                    year = year ?: 0,
                    datePickerState = state,
                    periods = 0..99,
                    onDismissRequest = remember(isShowingBirthdateDialog) { { isShowingBirthdateDialog = false } },
                    onDatePicked = remember(viewModel, isShowingBirthdateDialog) {
                        { state: DatePickerState ->
                            viewModel.changeBirthdate(state.selectedDateMillis)
                            isShowingBirthdateDialog = false
                        }
                    },
                    onAgeConfirmed = remember(viewModel, isShowingBirthdateDialog) {
                        { year: Int, month: Int ->
                            viewModel.setAgeByMonthAndYear(year, month)
                            isShowingBirthdateDialog = false
                        }
                    }
                )
            }
            if (showRecordsTypeToSelect) {
                NewAcquisitionSelectorDialog(
                    onRecordType = remember(registrationManager, this@PatientProfileScreen, showRecordsTypeToSelect) {
                        { type: RecordType ->
                            registrationManager.openRecord(type, Uuid.Companion.random(), patientId)
                            showRecordsTypeToSelect = false
                        }
                    },
                    onDismissRequest = remember(showRecordsTypeToSelect) { { showRecordsTypeToSelect = false } }
                )
            }
            // Drawn after the view inside the same Box, the centred spinner sits above the form
            // whenever the model reports loading.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
        // The delete confirmation is placed outside the padded Box, and its content closes the
        // dialog through the onDismiss callback it receives.
        if (confirmExamDeleteDialog) {
            ConfirmDialog(text = stringResource(Res.string.patient_delete_confirmation),
                onDismissRequest = remember { { confirmExamDeleteDialog = false } }) {
                ExamDeleteContent(viewModel, onDismiss = { confirmExamDeleteDialog = false })
            }
        }
        if (confirmDiscardChangesDialog) {
            // The first callback only closes the dialog and keeps editing. The second closes it
            // and pops this screen without saving.
            DiscardChangesDialog(remember(confirmDiscardChangesDialog) { { confirmDiscardChangesDialog = false } },
                remember(confirmDiscardChangesDialog, navigator) {
                    {
                        confirmDiscardChangesDialog = false
                        navigator.pop()
                    }
                })
        }
    }
}
