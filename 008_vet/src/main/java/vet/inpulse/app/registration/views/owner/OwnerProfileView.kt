/*
 * Renders an editable pet-owner profile form as a vertically scrolling column of fields, followed
 * by the owner's linked patients, with a scrollbar laid over the right edge. State is hoisted:
 * every shown value arrives as a parameter, and each field reports edits through its callback, so
 * the caller must pass the new value back for the field to change. Null email, phone and address
 * are shown as empty text. A tap on empty space in the column clears keyboard focus, and a tap on
 * a patient row sends that patient's id to onPatientSelected.
 */
package vet.inpulse.app.registration.views.owner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.address_text
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.no_patient_linked_to_owner
import zalnenex.app.generated.resources.patients_text
import zalnenex.app.generated.resources.phone_text

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.registration.views.patient.PatientItemView
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.DropDownMenuBox
import vet.inpulse.app.registration.views.shared.PhoneField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SyncErrorMessageView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.repository.StringsRepository

/**
 * A non-null syncErrorMessage adds a warning banner at the top of the form. The two ErrorMessage
 * values go straight to the name and email fields.
 */
@Composable
fun OwnerProfileView(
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
    onPhoneChanged: (String) -> Unit,
    onGenderChanged: (Gender) -> Unit,
    onAddressChanged: (String) -> Unit,
    onPatientSelected: (Uuid) -> Unit,
) {
    // The StringsRepository is resolved from the Koin container and is used here only to build the
    // gender labels.
    val stringsRepository: StringsRepository = koinInject()
    val focusManager = LocalFocusManager.current
    // The scroll state is remembered across recompositions, so the scroll position is kept. The
    // Column scrolls with it, and the scrollbar adapter built from it reads the same position,
    // which keeps the scrollbar in step with the content.
    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState)
    Box {

        // The end padding equals the scrollbar thickness, which keeps the content clear of the
        // scrollbar drawn at the Box's end edge.
        Column(
            modifier
                .padding(end = inpLocalScrollbarStyle.current.thickness)
                .verticalScroll(scrollState)
                .pointerInput(Unit){
                    // Keying pointerInput on Unit keeps one gesture detector for the composable's
                    // lifetime instead of restarting it on each recomposition.
                    detectTapGestures(onTap = {
                        focusManager.clearFocus()
                    })
                }
        ) {
            // The banner is added only when a sync error string is present; with null, the form
            // starts directly with the name field.
            if (syncErrorMessage != null) SyncErrorMessageView(
                icon = {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.error
                    )
                },
                syncErrorMessage = syncErrorMessage
            )

            // The test tags let UI tests find each field; changing a tag string breaks any test
            // that looks it up.
            CustomTextField(
                Modifier.fillMaxWidth().testTag("ownerNameTextFieldTestTag"),
                name,
                stringResource(Res.string.name_text),
                KeyboardOptions(imeAction = ImeAction.Next),
                onValueChangeRequest = onNameChanged,
                errorMessage = nameErrorMessage,
            )
            CustomTextField(
                Modifier.fillMaxWidth().testTag("ownerEmailTextFieldTestTag"),
                email.orEmpty(),
                stringResource(Res.string.email_text),
                KeyboardOptions(imeAction = ImeAction.Next),
                onValueChangeRequest = onEmailChanged,
                errorMessage = emailErrorMessage,
            )
            // Phone entry uses a number keyboard and a Done action. Each new value is passed on
            // unchanged to onPhoneChanged.
            PhoneField(
                Modifier.fillMaxWidth().testTag("phoneTextFieldTestTag"),
                phoneNumber.orEmpty(),
                stringResource(Res.string.phone_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                onPhoneChangeRequest = { onPhoneChanged(it) }
            )
            // Every Gender entry is offered as a choice. The lambda turns each entry into its
            // shown label, and a selection goes straight to onGenderChanged.
            DropDownMenuBox(
                Modifier.fillMaxWidth(),
                gender,
                Gender.entries,
                stringResource(Res.string.gender_text),
                {
                    // Only the first character is uppercased, so a label "male" becomes "Male". A
                    // label already starting with a capital, or an empty one, stays the same.
                    stringsRepository.getHumanGender(it).replaceFirstChar { char ->
                        if (char.isLowerCase()) char.titlecase() else char.toString()
                    }
                },
                onGenderChanged
            )
            Spacer(Modifier.height(16.dp))
            // Unlike the name and email fields, the address field is given no error message.
            CustomTextField(
                Modifier.fillMaxWidth().testTag("addressTextFieldTestTag"),
                address.orEmpty(),
                stringResource(Res.string.address_text),
                KeyboardOptions(imeAction = ImeAction.Done),
                onValueChangeRequest = onAddressChanged,
            )
            Text(
                text = stringResource(Res.string.patients_text),
                color = MaterialTheme.colorScheme.outline
            )
            // An empty patient list shows a single centred placeholder text instead of rows.
            if (patients.isEmpty()) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(Res.string.no_patient_linked_to_owner),
                    textAlign = TextAlign.Center
                )
            } else {
                Column(Modifier.fillMaxWidth()) {
                    // Modifier order matters here. clip comes before clickable, so the ripple
                    // stays within the medium shape. padding comes after clickable, so the padded
                    // area is part of the touch target.
                    patients.forEach { patient ->
                        PatientItemView(
                            Modifier
                                .fillMaxWidth()
                                .clip(MaterialTheme.shapes.medium)
                                .clickable { onPatientSelected(patient.id) }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            patient,
                            "",
                            false,
                            false
                        )
                    }
                }
            }
        }
        // The scrollbar is a sibling of the Column inside the Box. It is aligned to the vertical
        // centre of the end edge and overlays the content, driven by the adapter built from the
        // shared scroll state.
        InpScrollbarView(
            scrollAdapter,
            Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}
