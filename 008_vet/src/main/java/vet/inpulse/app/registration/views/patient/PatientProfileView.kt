/*
 * Builds the patient profile screen in Compose. It pairs an editable patient form with a list of
 * that patient's records, and adds a dialog for picking the type of a new record. Every field
 * value comes in from the caller and every edit goes back out through a callback, so the screen
 * never changes patient data itself. The only state kept here is the list scroll position, the
 * name-field focus requester and the "show all" chip toggle. PatientProfileView places
 * SharedPatientInformationView and the record header in the first lazy item, then one
 * PatientRecordItemView per record, each ending in SyncStatusIconView.
 * NewAcquisitionSelectorDialog and RecordFiltersSelectorView both draw their buttons or chips from
 * the same three record types, styled by each type's chipsDefaults.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.new_record
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.select_record_type_to_create
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.weight_with_units_text
import vet.inpulse.app.registration.views.records.RecordTypeFilterItem
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.DateTimeField
import vet.inpulse.app.registration.views.shared.DropDownMenuBox
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.views.HorizontalOrVerticalAlignment
import vet.inpulse.app.shared.views.RowOrColumn
import vet.inpulse.app.shared.views.SyncErrorMessageView
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarViewMonth
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.ViewDay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.FilePdf

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.acquisition_count
import zalnenex.app.generated.resources.acquisition_not_finished
import zalnenex.app.generated.resources.calculating_sync_status
import zalnenex.app.generated.resources.create_new_acquisition_button_description
import zalnenex.app.generated.resources.create_new_acquisition_title
import zalnenex.app.generated.resources.download_required
import zalnenex.app.generated.resources.establishment_not_selected
import zalnenex.app.generated.resources.filter
import zalnenex.app.generated.resources.fully_sync
import zalnenex.app.generated.resources.no_data_available
import zalnenex.app.generated.resources.report_export_icon_description
import zalnenex.app.generated.resources.show_all
import zalnenex.app.generated.resources.upload_required
import zalnenex.app.generated.resources.veterinarian_icon
import zalnenex.app.generated.resources.veterinarian_not_selected

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.registration.views.records.chipsDefaults
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.models.model.DataSyncStatus
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.formatAsDate

/**
 * Draws the form, the header row and the record count as one lazy item, then one row per record,
 * with a scrollbar laid over the right edge. Filter changes and new-record requests go straight to
 * the caller. recordsFromPatient is shown exactly as given, so any filtering of the list must
 * happen before it arrives here.
 */
@Composable
fun PatientProfileView(
    modifier: Modifier = Modifier,
    nameErrorMessage: ErrorMessage?,
    speciesErrorMessage: ErrorMessage?,
    syncErrorMessage: String?,
    patientName: String,
    ownerName: String?,
    gender: Gender,
    speciesName: String,
    breedName: String,
    weight: String,
    birthdate: String?,
    recordsFromPatient: List<RecordItem>,
    showThisPatientExams: Boolean = true,
    canShowNewRecordButton: Boolean,
    patientExamsFilters: List<RecordFilter>,
    onPatientExamsFiltersChanged: (List<RecordFilter>) -> Unit,
    onNameChanged: (String) -> Unit,
    onOwnerChangeRequest: () -> Unit,
    onGenderChanged: (Gender) -> Unit,
    onSpeciesChangeRequest: () -> Unit,
    onBreedChangeRequest: () -> Unit,
    onWeightChanged: (String) -> Unit,
    onWeightClearAction: () -> Unit,
    onBirthdateChangeRequest: () -> Unit,
    onOwnerClearAction: () -> Unit,
    onSpeciesClearAction: () -> Unit,
    onBreedClearAction: () -> Unit,
    onBirthdateClearAction: () -> Unit,
    onCreateNewRecordRequest: () -> Unit,
    onSelectExamRequest: (RecordItem) -> Unit,
) {
    // Looked up through Koin on each composition; it supplies the localized gender and record type
    // names.
    val stringsRepository = koinInject<StringsRepository>()
    val focusManager = LocalFocusManager.current
    // The same list state drives both the LazyColumn and the scrollbar adapter, which keeps the
    // scrollbar thumb in step with the list.
    val listState = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(listState)
    // Local UI state only; it is not reported to the caller and resets when this composable leaves
    // the composition.
    var showAllExams by remember { mutableStateOf(false) }
    // Remembered so the one requester survives recomposition; the name field attaches to it and
    // the LaunchedEffect below uses it to focus that field.
    val nameTextFieldFocusRequester = remember { FocusRequester() }

    // The Box lets the scrollbar sit on top of the list instead of taking a column of its own.
    Box {
        // The end padding equals the scrollbar thickness, so the rows stop short of the strip
        // where the scrollbar is drawn. The pointerInput key is Unit, so the tap detector is set
        // up once and is not restarted on recomposition.
        LazyColumn(
            modifier = modifier
                .testTag("patientProfileView")
                .padding(end = inpLocalScrollbarStyle.current.thickness)
                .pointerInput(Unit) {
                    // Tapping outside of any field drops the current focus
                    detectTapGestures(onTap = {
                        focusManager.clearFocus()
                    })
                },
            state = listState,
        ) {
            // The form, the filter header and the count share a single item, so they scroll
            // together as one block above the records.
            item {
                SharedPatientInformationView(
                    nameTextFieldFocusRequester = nameTextFieldFocusRequester,
                    patientName = patientName,
                    nameErrorMessage = nameErrorMessage,
                    onNameChanged = onNameChanged,
                    ownerName = ownerName,
                    onOwnerChangeRequest = onOwnerChangeRequest,
                    onOwnerClearAction = onOwnerClearAction,
                    gender = gender,
                    stringsRepository = stringsRepository,
                    onGenderChanged = onGenderChanged,
                    speciesName = speciesName,
                    speciesErrorMessage = speciesErrorMessage,
                    onSpeciesChangeRequest = onSpeciesChangeRequest,
                    onSpeciesClearAction = onSpeciesClearAction,
                    breedName = breedName,
                    onBreedChangeRequest = onBreedChangeRequest,
                    onBreedClearAction = onBreedClearAction,
                    weight = weight,
                    onWeightChanged = onWeightChanged,
                    onWeightClearAction = onWeightClearAction,
                    birthdate = birthdate,
                    onBirthdateChangeRequest = onBirthdateChangeRequest,
                    onBirthdateClearAction = onBirthdateClearAction,
                    syncErrorMessage = syncErrorMessage,
                )

                // With showThisPatientExams false, the header and the count are both left out, but
                // the record rows below are still drawn.
                if (showThisPatientExams) {
                    // SpaceBetween puts the filter chips at the start and the new-record button at
                    // the end of the row.
                    Row(
                        modifier =
                            Modifier
                                .padding(8.dp)
                                .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Row {
                            // Toggling this chip changes only its own icon and label and hides or
                            // shows the type chips; it does not change recordsFromPatient or the
                            // filters held by the caller.
                            InpFilterChipView(
                                isSelected = showAllExams,
                                onClick = {
                                    showAllExams = !showAllExams
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = if (showAllExams) Icons.Default.CalendarViewMonth else Icons.Default.ViewDay,
                                        contentDescription = null,
                                    )
                                },
                                label = {
                                    Text(
                                        text = stringResource(if (showAllExams) Res.string.show_all else Res.string.filter),
                                    )
                                },
                            )
                            // The per-type filter chips are shown only while the view is in filter
                            // mode, that is, while show-all is off.
                            if (!showAllExams) {
                                RecordFiltersSelectorView(
                                    filters = patientExamsFilters,
                                    onFiltersChanged = onPatientExamsFiltersChanged,
                                )
                            }
                        }

                        // canShowNewRecordButton is checked only inside the showThisPatientExams
                        // branch, so the button never appears when the header is hidden.
                        if (canShowNewRecordButton) {
                            FilledTonalButton(onClick = onCreateNewRecordRequest) {
                                Icon(
                                    imageVector = Icons.Default.AddCircle,
                                    contentDescription = stringResource(Res.string.create_new_acquisition_button_description),
                                )
                                Text(
                                    text = stringResource(Res.string.create_new_acquisition_title),
                                    modifier = Modifier.padding(start = 8.dp),
                                )
                            }
                        }
                    }
                }

                if (showThisPatientExams) {
                    // The first size picks the plural form and the second fills the number, so a
                    // single record selects the singular form with "1" and an empty list selects
                    // the form the locale uses for zero.
                    Text(
                        text =
                            pluralStringResource(
                                Res.plurals.acquisition_count,
                                recordsFromPatient.size,
                                recordsFromPatient.size,
                            ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.50f),
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
            }

            // Each row is keyed by recordId so rows keep their state when the list changes; lazy
            // lists reject duplicate keys, so recordId has to be unique within recordsFromPatient.
            items(
                items = recordsFromPatient,
                key = { it.recordId },
            ) { record ->
                PatientRecordItemView(
                    modifier =
                        modifier
                            .padding(vertical = 4.dp, horizontal = 8.dp)
                            .fillMaxWidth(),
                    recordItem = record,
                    // RecordItem carries no sync status and this screen is not given a source for
                    // one, so the records here show no sync icon (NotStarted draws nothing).
                    syncStatus = DataSyncStatus.NotStarted,
                    onClick = { onSelectExamRequest(record) },
                )
            }
        }

        // Aligned to CenterEnd inside the Box, which puts it over the padding the list leaves at
        // its end.
        InpScrollbarView(
            scrollbarAdapter,
            Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }

    // The Unit key runs this once each time the screen enters composition, moving focus to the
    // patient name field; later recompositions do not take focus back.
    LaunchedEffect(Unit) {
        nameTextFieldFocusRequester.requestFocus()
    }
}

/**
 * Draws one record card: a type chip with the date and reference code, then the responsible vet,
 * then the establishment followed by the report and sync icons. A tap on any part of the card
 * calls onClick with this recordItem.
 */
@Composable
internal fun PatientRecordItemView(
    modifier: Modifier = Modifier,
    recordItem: RecordItem,
    syncStatus: DataSyncStatus,
    onClick: (RecordItem) -> Unit,
) {
    val stringsRepository = koinInject<StringsRepository>()

    // Clipping comes before clickable so the press ripple follows the rounded shape, and the
    // padding comes after it so the padded area also reacts to taps.
    Column(
        modifier =
            modifier
                .clip(MaterialTheme.shapes.medium)
                .clickable { onClick(recordItem) }
                .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // UNKNOWN records get no chip, and the date column then sits alone in the row.
            if (recordItem.recordType != RecordType.UNKNOWN) {
                val chipsDefaults = recordItem.recordType.chipsDefaults
                // Always drawn as selected, with a click that does nothing, so the chip serves
                // only as a coloured type label.
                InpFilterChipView(
                    isSelected = true,
                    onClick = { },
                    leadingIcon = chipsDefaults.icon,
                    color = chipsDefaults.containerColor,
                    contentColor = chipsDefaults.contentColor,
                    border = chipsDefaults.border(true),
                    label = {
                        Text(
                            text = stringsRepository.getRecordType(recordItem.recordType),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    },
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = recordItem.dateStartedEpoch.formatAsDate(),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A null reference code becomes an empty line, which keeps the date column the
                // same height on every card.
                Text(
                    text = recordItem.refCode ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                modifier = Modifier.size(18.dp),
                painter = painterResource(Res.drawable.veterinarian_icon),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                contentDescription = null,
            )
            // A record with no responsible vet shows the localized placeholder instead of leaving
            // the line blank.
            Text(
                text =
                    recordItem.responsibleName
                        ?: stringResource(Res.string.veterinarian_not_selected),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                modifier = Modifier.size(18.dp),
                imageVector = Icons.Default.Business,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                contentDescription = null,
            )
            Text(
                text =
                    recordItem.establishmentName
                        ?: stringResource(Res.string.establishment_not_selected),
                style = MaterialTheme.typography.bodyMedium,
            )
            // weight(1f) takes the width left after the establishment name, and End alignment
            // inside it pushes the icons to the card's right edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The PDF icon appears only when the record has at least one report; zero or a
                // negative count hides it.
                if (recordItem.numReports > 0) {
                    Icon(
                        imageVector = FontAwesomeIcons.Solid.FilePdf,
                        modifier = Modifier.size(18.dp),
                        contentDescription = stringResource(Res.string.report_export_icon_description),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                SyncStatusIconView(
                    syncStatus = syncStatus,
                )
            }
        }
    }
}

/**
 * Maps a sync status to one 18.dp indicator with a tooltip, or to nothing. InProgress shows a
 * determinate progress ring. Each listed status gets an icon and a description, and NotStarted,
 * like any status not listed, returns early from the Row and leaves it empty.
 */
@Composable
internal fun SyncStatusIconView(
    syncStatus: DataSyncStatus,
) {
    val iconSize = 18.dp
    Row(verticalAlignment = Alignment.Top) {
        if (syncStatus is DataSyncStatus.InProgress) {
            // The progress lambda is read by the indicator, which expects a fraction from 0 to 1,
            // so the ring fills as syncStatus.progress grows.
            CircularProgressIndicator(
                progress = { syncStatus.progress },
                modifier = Modifier.size(iconSize),
            )
        } else {
            // The when is an expression that returns an icon and string pair, so adding a status
            // means adding a branch here; without one it falls into else and draws nothing.
            val (cloudIcons, iconDescription) =
                when (syncStatus) {
                    is DataSyncStatus.Unknown -> Icons.Default.QuestionMark to Res.string.calculating_sync_status
                    is DataSyncStatus.UploadRequired -> Icons.Default.CloudUpload to Res.string.upload_required
                    is DataSyncStatus.DownloadRequired -> Icons.Default.CloudDownload to Res.string.download_required
                    is DataSyncStatus.FullySync -> Icons.Default.CloudDone to Res.string.fully_sync
                    is DataSyncStatus.NoDataAvailable -> Icons.Default.CloudOff to Res.string.no_data_available
                    is DataSyncStatus.NotFinished -> Icons.Default.Report to Res.string.acquisition_not_finished
                    is DataSyncStatus.NotStarted -> return@Row
                    else -> return@Row
                }

            // Keyed on the status, so a change of status swaps the icon through AnimatedContent's
            // default transition rather than redrawing it in place.
            AnimatedContent(targetState = syncStatus) { it ->
                InpTooltipView(
                    contentDescription = stringResource(iconDescription),
                ) {
                    Icon(
                        imageVector = cloudIcons,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                    )
                }
            }
        }
    }
}

/**
 * Dialog listing one button per record type; choosing one calls onNewRecordRequest with that type
 * and does not dismiss the dialog itself. The back arrow in the top bar is the only dismiss action
 * besides tapping outside.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewAcquisitionSelectorDialog(
    onNewRecordRequest: (RecordType) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // The repository supplies the localized label for each type button.
    val stringsRepository = koinInject<StringsRepository>()
    Dialog(onDismissRequest = onDismissRequest) {
        BoxWithConstraints {
            // The record type buttons stack in a column when the dialog is narrower than 440.dp
            val useColumn = maxWidth < 440.dp
            // Clip and background give the dialog content its rounded surface, since Dialog itself
            // draws no container here.
            Column(
                modifier = Modifier
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surface),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TopAppBar(
                    title = { Text(text = stringResource(Res.string.new_record)) },
                    navigationIcon = {
                        IconButton(
                            onClick = onDismissRequest,
                            content = PatientProfileViewSingletons.`lambda-1`,
                        )
                    },
                )
                Text(
                    text = stringResource(Res.string.select_record_type_to_create),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Passes useColumn through, so the same buttons lay out in a row on wide dialogs
                // and in a column below the width threshold.
                RowOrColumn(
                    useColumn = useColumn,
                    modifier = Modifier.padding(16.dp),
                    alignment = HorizontalOrVerticalAlignment.Center,
                    arrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only these three types are offered, in this order; UNKNOWN is never a
                    // choice. The same list appears in RecordFiltersSelectorView.
                    listOf(
                        RecordType.ANESTHETIC_RECORD,
                        RecordType.NIBP_RECORD,
                        RecordType.ECG_RECORD,
                    ).forEach { type ->
                        NewRecordTypeButton(
                            recordType = type,
                            typeName = stringsRepository.getRecordType(type),
                            onClick = { onNewRecordRequest(type) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One record type option, drawn with the same icon and colours as that type's record chips.
 */
@Composable
private fun NewRecordTypeButton(
    recordType: RecordType,
    typeName: String,
    onClick: () -> Unit,
) {
    // Reads the same styling object as the record chips, so a type's button matches its chip on
    // the record cards.
    val chipsDefaults = recordType.chipsDefaults
    FilledTonalButton(
        onClick = onClick,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = chipsDefaults.containerColor,
            contentColor = chipsDefaults.contentColor,
        ),
        border = chipsDefaults.border(true),
    ) {
        // Invoked as content of the button, it places the type icon before the label.
        chipsDefaults.icon()
        Text(
            text = typeName,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Record-type filter chips; the caller keeps the filters as a list, the chips work on a set.
 */
@Composable
private fun RecordFiltersSelectorView(
    filters: List<RecordFilter>,
    onFiltersChanged: (List<RecordFilter>) -> Unit,
) {
    // Supplies the type names for each chip through a function reference.
    val stringsRepository = koinInject<StringsRepository>()
    // Converting to a set drops duplicate filters, and a change comes back as a list built from
    // the set, so duplicates in the caller's list are not kept after any chip is toggled.
    val filterSet = filters.toSet()
    Row(
        modifier = Modifier.padding(start = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chips follow this fixed order no matter what order the filters list has.
        listOf(
            RecordType.ANESTHETIC_RECORD,
            RecordType.NIBP_RECORD,
            RecordType.ECG_RECORD,
        ).forEach { type ->
            RecordTypeFilterItem(
                recordType = type,
                filters = filterSet,
                onFiltersChanged = { onFiltersChanged(it.toList()) },
                getTypeName = stringsRepository::getRecordType,
            )
        }
    }
}

/**
 * The patient form: name, owner, gender, species, breed, weight and age, with the sync error
 * banner on top when there is one.
 */
@Composable
private fun SharedPatientInformationView(
    nameTextFieldFocusRequester: FocusRequester,
    patientName: String,
    nameErrorMessage: ErrorMessage?,
    onNameChanged: (String) -> Unit,
    ownerName: String?,
    onOwnerChangeRequest: () -> Unit,
    onOwnerClearAction: () -> Unit,
    gender: Gender,
    stringsRepository: StringsRepository,
    onGenderChanged: (Gender) -> Unit,
    speciesName: String,
    speciesErrorMessage: ErrorMessage?,
    onSpeciesChangeRequest: () -> Unit,
    onSpeciesClearAction: () -> Unit,
    breedName: String,
    onBreedChangeRequest: () -> Unit,
    onBreedClearAction: () -> Unit,
    weight: String,
    onWeightChanged: (String) -> Unit,
    onWeightClearAction: () -> Unit,
    birthdate: String?,
    onBirthdateChangeRequest: () -> Unit,
    onBirthdateClearAction: () -> Unit,
    syncErrorMessage: String?,
) {
    // Fills the width with 8.dp side padding and stacks the fields from the top in a fixed order.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null message leaves no space above the name field
        syncErrorMessage?.let {
            SyncErrorMessageView(
                icon = PatientProfileViewSingletons.`lambda-5`,
                syncErrorMessage = it,
            )
        }

        // This field holds the requester that PatientProfileView focuses on entry, and
        // ImeAction.Next lets the keyboard move on to the following field.
        CustomTextField(
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(nameTextFieldFocusRequester)
                .testTag("patientNameTestTag"),
            value = patientName,
            label = stringResource(Res.string.name_text),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            errorMessage = nameErrorMessage,
            onValueChangeRequest = onNameChanged,
        )

        // A missing owner shows as an empty field. Picking and clearing are both handed to the
        // caller, since this field has no text input of its own.
        SelectorField(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("editOwnerSelectorFieldIconTestTag"),
            value = ownerName ?: "",
            label = stringResource(Res.string.owner_text),
            onChangeRequest = onOwnerChangeRequest,
            onClearAction = onOwnerClearAction,
        )

        // Lists every Gender entry. The name lookup lambda is remembered per repository, so the
        // dropdown gets the same function instance across recompositions until the repository
        // changes.
        DropDownMenuBox(
            modifier = Modifier.fillMaxWidth(),
            selected = gender,
            itemsList = Gender.entries,
            label = stringResource(Res.string.gender_text),
            getItemText = remember(stringsRepository) { { item: Gender -> stringsRepository.getGender(item) } },
            onItemSelected = onGenderChanged,
        )

        // Adds a gap between the gender dropdown and the species selector.
        Spacer(modifier = Modifier.height(16.dp))

        // Species takes an error message, and its value also controls whether the breed selector
        // below is enabled.
        SelectorField(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("editSpeciesSelectorFieldIconTestTag"),
            value = speciesName,
            errorMessage = speciesErrorMessage,
            label = stringResource(Res.string.species_text),
            onChangeRequest = onSpeciesChangeRequest,
            onClearAction = onSpeciesClearAction,
        )

        // Breeds depend on the species, so the breed selector stays disabled until one is set
        SelectorField(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("editBreedSelectorFieldIconTestTag"),
            value = breedName,
            label = stringResource(Res.string.breed_text),
            enabled = speciesName.isNotEmpty(),
            onChangeRequest = onBreedChangeRequest,
            onClearAction = onBreedClearAction,
        )

        // Digits with at most one '.' or ',' separator; the empty string also matches so the field
        // can be cleared by deleting characters.
        val numericRegex = remember { Regex("^\\d*[.,]?\\d*$") }

        // Only well-formed input passes through. For example, "12.5" and "3,75" reach
        // onWeightChanged, while "12.5.3" fails the pattern and "1234567" fails the six-character
        // limit.
        OutlinedTextField(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .testTag("patientWeight"),
            value = weight,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Next,
            ),
            onValueChange = remember(numericRegex, onWeightChanged) {
                { newWeightValue: String ->
                    // A rejected edit is dropped without calling back, so the field keeps showing
                    // the previous weight.
                    if (numericRegex.matches(newWeightValue) && newWeightValue.length <= 6) {
                        // The caller owns the weight value, so the field shows the new text only
                        // once the caller passes it back as weight.
                        onWeightChanged(newWeightValue)
                    }
                }
            },
            label = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = stringResource(Res.string.weight_with_units_text))
                }
            },
            trailingIcon = {
                if (weight.isNotEmpty()) {
                    // The clear button appears only while a weight is entered, and pressing it
                    // goes to the caller instead of editing the text here.
                    IconButton(
                        onClick = onWeightClearAction,
                        content = PatientProfileViewSingletons.`lambda-3`,
                    )
                }
            },
            singleLine = true,
        )

        // The birthdate is passed on unchanged, so a null value reaches DateTimeField as is;
        // choosing and clearing are both requests to the caller.
        DateTimeField(
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(Res.string.age_text),
            value = birthdate,
            onDateChangeRequest = onBirthdateChangeRequest,
            onClearAction = onBirthdateClearAction,
        )
    }
}
