/*
 * Draws one lazy-list item that holds the editable profile form for a patient, followed by
 * optional record actions and filters. All values and callbacks come in through the constructor,
 * and the composable never changes them itself. Each edit is passed out through a callback, and
 * the new value comes back on the next recomposition. The order of the form is fixed: sync error,
 * name, owner, gender, species, breed, weight, birthdate, new-record button and exam filters.
 * Weight is the only field whose input is checked here before it is passed on.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.weight_with_units_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.DateTimeField
import vet.inpulse.app.registration.views.shared.DropDownMenuBox
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.SyncErrorMessageView
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.repository.StringsRepository

class PatientProfileItemContent(
    private val syncErrorMessage: String?,
    private val nameTextFieldFocusRequester: FocusRequester,
    private val patientName: String,
    private val nameErrorMessage: ErrorMessage?,
    private val onNameChanged: (String) -> Unit,
    private val ownerName: String?,
    private val onOwnerChangeRequest: () -> Unit,
    private val onOwnerClearAction: () -> Unit,
    private val gender: Gender?,
    private val stringsRepository: StringsRepository,
    private val onGenderChanged: (Gender?) -> Unit,
    private val speciesName: String,
    private val speciesErrorMessage: ErrorMessage?,
    private val onSpeciesChangeRequest: () -> Unit,
    private val onSpeciesClearAction: () -> Unit,
    private val breedName: String,
    private val onBreedChangeRequest: () -> Unit,
    private val onBreedClearAction: () -> Unit,
    private val weight: String,
    private val onWeightChanged: (String) -> Unit,
    private val birthdate: String,
    private val onBirthdateChangeRequest: () -> Unit,
    private val onBirthdateClearAction: () -> Unit,
    private val canShowNewRecordButton: Boolean,
    private val recordsFromPatient: List<RecordItem>,
    private val showThisPatientExams: Boolean,
    private val onWeightClearAction: () -> Unit,
    private val onCreateNewRecordRequest: () -> Unit,
    private val showAllExamsFilters: MutableState<Boolean>,
    private val patientExamsFilters: List<RecordFilter>,
    private val onPatientExamsFiltersChanged: (List<RecordFilter>) -> Unit,
) : @Composable
LazyItemScope.() -> Unit {

    // Builds the whole form on each recomposition from the constructor values, so the screen shows
    // only what the caller last passed in.
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {

        // A single full-width column stacks every field top to bottom, aligned to the start edge.
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // The warning banner is composed only when syncErrorMessage is non-null; when it is
            // null the column begins with the name field.
            syncErrorMessage?.let {
                SyncErrorMessageView(
                    icon = {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null
                        )
                    },
                    message = it
                )
            }

            // The name field is controlled: it shows patientName and sends each edit to
            // onNameChanged. The focus requester lets the caller move focus here, and
            // ImeAction.Next makes the keyboard offer to go to the next field.
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(nameTextFieldFocusRequester)
                    .testTag("patientNameTestTag"),
                value = patientName,
                labelText = stringResource(Res.string.name_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Next
                ),
                errorMessage = nameErrorMessage,
                setValue = onNameChanged
            )

            // A null ownerName is shown as an empty string. The field itself is not edited here;
            // it asks the caller to open a selector or to clear the owner.
            SelectorField(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("editOwnerSelectorFieldIconTestTag"),
                value = ownerName ?: "",
                labelText = stringResource(Res.string.owner_text),
                onSelectorAppearRequest = onOwnerChangeRequest,
                onClearAction = onOwnerClearAction,
            )

            // The dropdown offers every Gender entry, and a null gender means nothing is selected
            // yet.
            DropDownMenuBox(
                modifier = Modifier.fillMaxWidth(),
                value = gender,
                items = Gender.entries,
                labelText = stringResource(Res.string.gender_text),
                stringRepresentation = remember(
                    key1 = stringsRepository,
                ) {
                    // The label function is remembered with stringsRepository as its key, so it is
                    // rebuilt only when a different repository is passed in.
                    PatientProfileGenderFunction(stringsRepository)
                },
                onItemSelected = onGenderChanged
            )

            // Adds a fixed 16 dp gap between the gender dropdown and the species selector.
            Spacer(
                modifier = Modifier.height(
                    height = 16.dp
                )
            )

            // This is the only selector here that shows an error message, through
            // speciesErrorMessage.
            SelectorField(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("editSpeciesSelectorFieldIconTestTag"),
                value = speciesName,
                errorMessage = speciesErrorMessage,
                labelText = stringResource(Res.string.species_text),
                onSelectorAppearRequest = onSpeciesChangeRequest,
                onClearAction = onSpeciesClearAction,
            )

            // The breed selector is disabled while speciesName is empty. As a result, breed can
            // only be changed after a species has been chosen.
            SelectorField(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("editBreedSelectorFieldIconTestTag"),
                value = breedName,
                labelText = stringResource(Res.string.breed_text),
                enabled = speciesName.isNotEmpty(),
                onSelectorAppearRequest = onBreedChangeRequest,
                onClearAction = onBreedClearAction,
            )

            // The pattern allows digits, at most one dot or comma, then more digits. For example,
            // "12,5" and "3." match, "1.2.3" and "4kg" do not, and the empty string matches.
            val numericRegex = remember {
                Regex(
                    pattern = "^\\d*[.,]?\\d*$"
                )
            }

            // The weight field is controlled by weight, so any input that is turned away leaves
            // the shown text as it was.
            OutlinedTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .testTag("patientWeight"),
                value = weight,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Next
                ),
                onValueChange = remember(
                    key1 = numericRegex,
                    key2 = onWeightChanged
                ) {
                    { newWeightValue ->
                        if (
                            numericRegex.matches(newWeightValue)
                            &&
                            newWeightValue.length <= 6
                        ) {
                            // An input reaches the caller only if it fits the pattern and is no
                            // longer than six characters. For example, "123.45" passes, "1234.56"
                            // with seven characters is dropped, and an empty field passes, so the
                            // user can delete everything.
                            onWeightChanged(newWeightValue)
                        }
                    }
                },
                label = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label is wrapped in a Row with centred vertical alignment, so any
                        // extra content added to the label lines up with the text.
                        Text(
                            text = stringResource(
                                resource = Res.string.weight_with_units_text
                            )
                        )
                    }
                },
                trailingIcon = {
                    PatientProfileWeightTrailingIcon(
                        weight = weight,
                        onWeightClearAction = onWeightClearAction
                    )
                },
                singleLine = true
            )

            // The birthdate is shown as a ready-made string. Changing or clearing it is left to
            // the caller through the two callbacks.
            DateTimeField(
                modifier = Modifier
                    .fillMaxWidth(),
                labelText = stringResource(Res.string.age_text),
                value = birthdate,
                onShowTimePickerRequest = onBirthdateChangeRequest,
                onClearAction = onBirthdateClearAction,
            )

            // When canShowNewRecordButton changes, the new-record button animates in or out
            // instead of appearing or vanishing at once.
            AnimatedVisibility(
                visible = canShowNewRecordButton
            ) {
                PatientProfileNewRecordButton(
                    onCreateNewRecordRequest = onCreateNewRecordRequest
                )
            }

            // The exam filters are shown only when the patient has at least one record and
            // showThisPatientExams is true. If either is false, they animate away.
            AnimatedVisibility(
                visible = (recordsFromPatient.isNotEmpty() && showThisPatientExams)
            ) {

                // Passing the MutableState itself, not its value, lets the filters component read
                // and set whether all filters are shown. That choice is kept in the caller's
                // state.
                PatientProfileExamsFilters(
                    showAllExamsFilters = showAllExamsFilters,
                    patientExamsFilters = patientExamsFilters,
                    stringsRepository = stringsRepository,
                    onPatientExamsFiltersChanged = onPatientExamsFiltersChanged,
                )

            }
        }
    }
}
