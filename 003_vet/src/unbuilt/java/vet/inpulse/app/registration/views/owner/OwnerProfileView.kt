/*
 * Renders a scrollable, stateless form for one owner's details, followed by the patients linked to
 * that owner. Every value arrives as a parameter, and every edit leaves through a callback, so the
 * caller owns the state and must pass updated values back for edits to appear. Nullable email,
 * phone and address values are displayed as empty text. A single scroll state is shared by the
 * column and an overlaid vertical scrollbar. Tapping a patient row reports that patient's id.
 */
package vet.inpulse.app.registration.views.owner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.phone_text
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.address_text
import zalnenex.app.generated.resources.patients_text
import zalnenex.app.generated.resources.no_patient_linked_to_owner
import org.koin.compose.koinInject
import kotlin.uuid.Uuid
import vet.inpulse.app.registration.views.patient.PatientItemView
import vet.inpulse.app.registration.views.shared.DropDownMenuBox
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.PhoneField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SyncErrorMessageView
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Owner profile screen content: owner fields plus the list of linked patients.
 */
@Composable
internal fun OwnerProfileView(
    modifier: Modifier = Modifier,
    nameErrorMessage: ErrorMessage?,
    emailErrorMessage: ErrorMessage?,
    syncErrorMessage: String?,
    name: String,
    email: String?,
    phoneNumber: String?,
    gender: Gender,
    address: String?,
    patients: List<PatientItem>,
    onNameChanged: (String) -> Unit,
    onEmailChanged: (String) -> Unit,
    onPhoneChanged: (String?) -> Unit,
    onGenderChanged: (Gender) -> Unit,
    onAddressChanged: (String) -> Unit,
    onPatientSelected: (Uuid) -> Unit,
) {
    // Resolved through Koin injection and used only to turn each Gender value into its dropdown
    // label.
    val stringsRepository: StringsRepository = koinInject()
    val focusManager = LocalFocusManager.current
    // Remembered so the scroll position survives recomposition. The adapter on the next line wraps
    // this same state, so the scrollbar always tracks the column.
    val scrollState = rememberScrollState()
    val adapterScroll = inpRememberScrollbarAdapter(scrollState)

    // A Box lets the scrollbar be drawn on top of the column and aligned to its right edge,
    // instead of being laid out after it.
    Box {
        // The end padding equals the scrollbar thickness, so content never runs underneath the
        // bar. The pointerInput is keyed on Unit, so the tap detector is installed once. A tap
        // that no child consumes clears focus, which dismisses the keyboard.
        Column(
            modifier = modifier
                .padding(end = InpLocalScrollbarStyle.current.thickness)
                .verticalScroll(scrollState)
                .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The banner appears only while a sync error string is present and disappears when the
            // caller passes null.
            if (syncErrorMessage != null) {
                SyncErrorMessageView(message = syncErrorMessage, onDismiss = {})
            }
            // UI tests can locate these fields by their test tags, so renaming a tag breaks those
            // lookups. The Next IME action moves focus on to the following field.
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("ownerNameTextFieldTestTag"),
                value = name,
                onValueChange = onNameChanged,
                hintText = stringResource(Res.string.name_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                errorMessage = nameErrorMessage
            )
            // A null email is shown as an empty string. Typed text is forwarded unchanged, so an
            // empty field reaches the callback as "" rather than null.
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("ownerEmailTextFieldTestTag"),
                value = email ?: "",
                onValueChange = {
                    onEmailChanged(it)
                },
                hintText = stringResource(Res.string.email_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                errorMessage = emailErrorMessage
            )
            // Deleting the whole field reports an empty string through the same callback rather
            // than null. The Done action ends the Next chain started by the name and email fields.
            PhoneField(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("phoneTextFieldTestTag"),
                phoneNumber = phoneNumber ?: "",
                onValueChange = onPhoneChanged,
                onDeleteWholeField = { onPhoneChanged("") },
                hintText = stringResource(Res.string.phone_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                    keyboardType = KeyboardType.Number
                )
            )
            // The options are every Gender entry in declaration order. Only the first character of
            // each label is title-cased: "female" becomes "Female", while a label that already
            // starts with an uppercase letter, or an empty label, is left as it is.
            DropDownMenuBox(
                modifier = Modifier.fillMaxWidth(),
                selectedItem = gender,
                items = Gender.entries,
                onItemSelected = onGenderChanged,
                hintText = stringResource(Res.string.gender_text),
                itemText = {
                    stringsRepository.getHumanGender(it).replaceFirstChar { char ->
                        if (char.isLowerCase()) char.titlecase() else char.toString()
                    }
                }
            )
            // Adds 16 dp of vertical space between the gender dropdown and the address field.
            Spacer(Modifier.height(16.dp))
            // The address field also uses Done and falls back to an empty string when the address
            // is null.
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("addressTextFieldTestTag"),
                value = address ?: "",
                onValueChange = onAddressChanged,
                hintText = stringResource(Res.string.address_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
            )

            Text(
                text = stringResource(Res.string.patients_text),
                color = MaterialTheme.colorScheme.outline
            )
            // An empty patient list shows a centred placeholder message instead of rows.
            if (patients.isEmpty()) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    text = stringResource(Res.string.no_patient_linked_to_owner)
                )
            } else {
                Column(Modifier.fillMaxWidth()) {
                    // Modifier order matters on each row. Clipping comes before clickable, so the
                    // click ripple follows the rounded medium shape. Padding comes after
                    // clickable, so the touch area includes the 16 by 8 dp inset.
                    patients.forEach { patient ->
                        PatientItemView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(MaterialTheme.shapes.medium)
                                .clickable { onPatientSelected(patient.id) }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            patientItem = patient,
                            "",
                            false,
                            false,
                        )
                    }
                }
            }
        }
        // Aligned to the vertical centre of the right edge. It scrolls through the same adapter
        // that was created from the column's scroll state.
        InpScrollbarView(
            adapterScroll = adapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}
