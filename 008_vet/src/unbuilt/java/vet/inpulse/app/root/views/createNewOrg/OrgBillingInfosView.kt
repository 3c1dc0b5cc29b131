/*
 * Renders a scrollable billing-details form for a new organization, with a vertical scrollbar
 * drawn over its right edge. The form is stateless: every value comes from the parameters and
 * every edit is passed back through the matching callback, so the caller owns and validates all
 * data. Each field's editable and disabled flags come from one `ReadOnlyBillingFields` flag,
 * inverted for one of them, so they cannot disagree. State and city can only be shown, never
 * typed. The confirm button's enabled state and its action are both decided by the caller.
 */
package vet.inpulse.app.root.views.createNewOrg

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.address_city
import zalnenex.app.generated.resources.address_district
import zalnenex.app.generated.resources.address_number
import zalnenex.app.generated.resources.address_state
import zalnenex.app.generated.resources.address_street
import zalnenex.app.generated.resources.billing_data_disclaimer
import zalnenex.app.generated.resources.complement_text
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.phone_text
import zalnenex.app.generated.resources.zip_code_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.PhoneField
import vet.inpulse.app.root.viewModels.ReadOnlyBillingFields
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * Nullable address values are shown as an empty field when null. Only name, document, email, phone
 * and address (on the street field) receive error messages; zip code, number, district,
 * complement, state and city take none.
 */
@Composable
fun OrgBillingInfosView(
    modifier: Modifier = Modifier,
    isConfirmButtonEnabled: Boolean,
    nameErrorMessage: ErrorMessage?,
    cpfCpnjErrorMessage: ErrorMessage?,
    phoneErrorMessage: ErrorMessage?,
    emailErrorMessage: ErrorMessage?,
    addressErrorMessage: ErrorMessage?,
    entityType: BillingEntityType,
    readOnlyFields: ReadOnlyBillingFields,
    document: String,
    name: String,
    email: String,
    phone: String,
    zipCode: String?,
    addressName: String?,
    addressNumber: String?,
    addressComplement: String?,
    addressDistrict: String?,
    selectedState: String?,
    selectedCity: String?,
    onAddressNameChanged: (String) -> Unit,
    onZipCodeChanged: (String) -> Unit,
    onAddressComplementChanged: (String) -> Unit,
    onAddressDistrictChanged: (String) -> Unit,
    onAddressNumberChanged: (String) -> Unit,
    onEntityTypeChanged: (BillingEntityType) -> Unit,
    onDocumentChanged: (String) -> Unit,
    onNameChanged: (String) -> Unit,
    onEmailChanged: (String) -> Unit,
    onPhoneChanged: (String) -> Unit,
    onConfirmRequest: () -> Unit,
) {
    // Only UI state this composable keeps itself: whether the entity-type dropdown is open. It
    // survives recomposition but resets if the composable leaves the composition.
    var isTypeMenuExpanded by remember { mutableStateOf(false) }
    // One `ScrollState` drives both the column's scrolling and the adapter below, which keeps the
    // overlaid scrollbar in step with the content.
    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState)
    var width by remember { mutableStateOf(0.dp) }
    // `BoxWithConstraints` lets the scrollbar be aligned over the column inside the same box. The
    // caller's `modifier` goes to the inner `Column`, not to this box.
    BoxWithConstraints {
        width = maxWidth
        // Consecutive children are spaced 8dp apart by `spacedBy`, on top of any padding or
        // spacers they add themselves.
        Column(
            modifier = modifier
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The disclaimer text gets a leading "* " marker in front of the localized string.
            Text(
                modifier = Modifier.padding(vertical = 8.dp),
                text = "* ${stringResource(Res.string.billing_data_disclaimer)}",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
            // The box opens and closes by writing the local flag through `onExpandedChange`.
            // Picking a type is reported through `onEntityTypeChanged`, and the new `entityType`
            // then comes back in as a parameter.
            ExposedDropdownMenuBox(
                expanded = isTypeMenuExpanded,
                onExpandedChange = { isTypeMenuExpanded = it },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Receives the current expansion flag so the item list can follow the box's open
                // state.
                entityTypeMenuItems(
                    entityType = entityType,
                    isExpanded = isTypeMenuExpanded,
                    onEntityTypeChanged = onEntityTypeChanged
                )
            }
            // Animates between contents whenever the caller's `entityType` changes, so switching
            // type transitions the document and name fields instead of swapping them at once.
            AnimatedContent(
                targetState = entityType
            ) { entityType ->
                documentFields(
                    document = document,
                    cpfCpnjErrorMessage = cpfCpnjErrorMessage,
                    onDocumentChanged = onDocumentChanged,
                    readOnlyFields = readOnlyFields,
                    name = name,
                    nameErrorMessage = nameErrorMessage,
                    onNameChanged = onNameChanged
                )
            }
            // Email uses an email keyboard. When `readOnlyFields.email` is true, the field is both
            // non-editable and disabled.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = email,
                label = stringResource(Res.string.email_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next
                ),
                errorMessage = emailErrorMessage,
                editable = !readOnlyFields.email,
                disabled = readOnlyFields.email,
                onValueChanged = onEmailChanged
            )
            // The phone field follows the same read-only rule, driven by `readOnlyFields.phone`,
            // and uses a numeric keyboard.
            PhoneField(
                modifier = Modifier.fillMaxWidth(),
                phoneNumber = phone,
                label = stringResource(Res.string.phone_text),
                errorMessage = phoneErrorMessage,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                disabled = readOnlyFields.phone,
                editable = !readOnlyFields.phone,
                onValueChanged = onPhoneChanged
            )
            // A null zip code is shown as "". Editability is controlled by the `cep` flag of
            // `readOnlyFields`.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = zipCode ?: "",
                label = stringResource(Res.string.zip_code_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Next
                ),
                editable = !readOnlyFields.cep,
                disabled = readOnlyFields.cep,
                onValueChanged = onZipCodeChanged
            )
            // Groups the four street-level address fields into two rows, each spaced 8dp.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Street and number share the row 2f : 1.5f after the 8dp gap. For example, a
                    // 350dp row leaves 342dp: street gets 342 × 2/3.5 ≈ 195.4dp and number ≈
                    // 146.6dp. The address error message is attached to this field.
                    CustomTextField(
                        modifier = Modifier.weight(2f),
                        value = addressName ?: "",
                        label = stringResource(Res.string.address_street),
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Next
                        ),
                        editable = false,
                        disabled = true,
                        errorMessage = addressErrorMessage,
                        onValueChanged = onAddressNameChanged
                    )
                    CustomTextField(
                        modifier = Modifier.weight(1.5f),
                        value = addressNumber ?: "",
                        label = stringResource(Res.string.address_number),
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Next
                        ),
                        editable = !readOnlyFields.addressNumber,
                        disabled = readOnlyFields.addressNumber,
                        onValueChanged = onAddressNumberChanged
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // District and complement split their row equally (weight 1f each). Each one's
                    // editability comes from its own `readOnlyFields` flag.
                    CustomTextField(
                        modifier = Modifier.weight(1f),
                        value = addressDistrict ?: "",
                        label = stringResource(Res.string.address_district),
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Next
                        ),
                        editable = !readOnlyFields.district,
                        disabled = readOnlyFields.district,
                        onValueChanged = onAddressDistrictChanged
                    )
                    CustomTextField(
                        modifier = Modifier.weight(1f),
                        value = addressComplement ?: "",
                        label = stringResource(Res.string.complement_text),
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Next
                        ),
                        editable = !readOnlyFields.complement,
                        disabled = readOnlyFields.complement,
                        onValueChanged = onAddressComplementChanged
                    )
                }
            }
            // State and city are always disabled and their change handlers do nothing. What they
            // show changes only when the caller passes new `selectedState` and `selectedCity`
            // values.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CustomTextField(
                    modifier = Modifier.weight(1f),
                    value = selectedState ?: "",
                    label = stringResource(Res.string.address_state),
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Next
                    ),
                    editable = false,
                    disabled = true,
                    onValueChanged = {}
                )
                CustomTextField(
                    modifier = Modifier.weight(1f),
                    value = selectedCity ?: "",
                    label = stringResource(Res.string.address_city),
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Done
                    ),
                    editable = false,
                    disabled = true,
                    onValueChanged = {}
                )
            }
            // With the column's 8dp spacing on both sides of this spacer, the state/city row ends
            // up 8 + 16 + 8 = 32dp above the confirm button.
            Spacer(modifier = Modifier.height(16.dp))
            // `align(CenterHorizontally)` centers only the button inside the otherwise full-width
            // column.
            Button(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                onClick = onConfirmRequest,
                enabled = isConfirmButtonEnabled
            ) { confirmButtonContent() }
        }
        // Drawn after the column, so it sits on top of it, anchored to the box's right edge and
        // centered vertically. It reads the shared scroll state through `scrollAdapter`.
        InpScrollbarView(scrollAdapter, modifier = Modifier.align(Alignment.CenterEnd), isVertical = true)
    }
}
