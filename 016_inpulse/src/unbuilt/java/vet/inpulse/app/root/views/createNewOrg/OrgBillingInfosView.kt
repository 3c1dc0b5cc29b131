/*
 * Renders a vertically scrolling billing-data form for a new organization, with every field value
 * supplied by the caller and every edit sent back through the matching callback. The caller
 * therefore owns the form state, its validation and the confirm-button enablement, and passes them
 * back in as parameters. The only local state is whether the entity-type dropdown is open and the
 * scroll position. The chosen entity type decides which document and name fields appear, and
 * ReadOnlyBillingFields locks individual fields. Street, state and city are always shown disabled
 * and only display what the caller provides.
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
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import zalnenex.app.generated.resources.legal_name_text
import zalnenex.app.generated.resources.name_text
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
 * Stateless form: typing in a field does not change what is shown until the caller recomposes with
 * the new value from its callback. Null address values are shown as empty text. Each error message
 * is handed straight to its field, and fields given no error message (zip code, number, district,
 * complement, state, city) never show one.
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
    // Kept across recompositions by remember. It is opened or closed through onExpandedChange, and
    // reset to false on dismiss or after an item is picked.
    var isTypeMenuExpanded by remember { mutableStateOf(false) }
    // The same ScrollState instance drives both the column's verticalScroll and the scrollbar
    // adapter below, so the scrollbar tracks the column's real position. Separate instances would
    // leave the scrollbar out of sync.
    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState)
    var width by remember { mutableStateOf(0.dp) }

    // Provides the box scope whose align lets the scrollbar sit over the right edge of the
    // scrolling column.
    BoxWithConstraints {
        width = maxWidth
        // The caller's modifier comes first, then verticalScroll, then padding. Because padding is
        // applied inside the scroll, the 16dp side margins scroll with the content rather than
        // framing a fixed viewport.
        Column(
            modifier.verticalScroll(scrollState).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The disclaimer text is prefixed with an asterisk and shown bold at the top of the
            // form.
            Text(
                "* ${stringResource(Res.string.billing_data_disclaimer)}",
                Modifier.padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )

            // Entity Type Selection
            ExposedDropdownMenuBox(
                expanded = isTypeMenuExpanded,
                onExpandedChange = { isTypeMenuExpanded = it },
                modifier = Modifier.fillMaxWidth()
            ) {
                // A read-only text field acts as the menu anchor and displays the current type's
                // label. onValueChange is empty because the field cannot be typed into, and the
                // PrimaryNotEditable anchor type makes a tap on it open the menu.
                OutlinedTextField(
                    value = stringResource(entityType.label),
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth(),
                    readOnly = true,
                    label = { Text("Tipo") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = isTypeMenuExpanded)
                    }
                )
                // Closing on dismiss keeps isTypeMenuExpanded matching what is on screen, so the
                // next tap on the anchor opens the menu again.
                ExposedDropdownMenu(
                    expanded = isTypeMenuExpanded,
                    onDismissRequest = { isTypeMenuExpanded = false }
                ) {
                    // NONE is filtered out, so the user can pick only the remaining types.
                    // Selecting one only reports it to the caller and closes the menu. The label
                    // above changes only once the caller passes the new entityType back.
                    BillingEntityType.entries.filter { it != BillingEntityType.NONE }.forEach {
                        DropdownMenuItem(
                            text = { Text(stringResource(it.label)) },
                            onClick = {
                                onEntityTypeChanged(it)
                                isTypeMenuExpanded = false
                            }
                        )
                    }
                }
            }

            // Animates between the per-type field sets whenever entityType changes. The branch
            // uses the lambda's type rather than entityType, so outgoing content keeps rendering
            // its own type during the transition. Any type without a branch, such as NONE, renders
            // an empty column, so no document or name field appears until a type is chosen.
            AnimatedContent(targetState = entityType) { type ->
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Only PHYSICAL and LEGAL get fields. The else branch covers NONE and any
                    // other entry.
                    when (type) {
                        BillingEntityType.PHYSICAL -> {
                            // The CPF and CNPJ fields share the same document string and
                            // cpfCpnjErrorMessage. This view does not clear document when the type
                            // switches, so a value typed under one type is still shown under the
                            // other.
                            CustomTextField(
                                modifier = Modifier.fillMaxWidth(),
                                value = document,
                                placeHolder = "CPF",
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Next
                                ),
                                errorMessage = cpfCpnjErrorMessage,
                                onValueChange = onDocumentChanged
                            )
                            // readOnlyFields.name both disables the field and makes it read-only,
                            // so a locked name can be neither focused nor edited.
                            CustomTextField(
                                modifier = Modifier.fillMaxWidth(),
                                value = name,
                                placeHolder = stringResource(Res.string.name_text),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                                errorMessage = nameErrorMessage,
                                enabled = !readOnlyFields.name,
                                readOnly = readOnlyFields.name,
                                onValueChange = onNameChanged
                            )
                        }
                        // Same layout as PHYSICAL: only the document placeholder and the name
                        // label differ, and both fields report to the same callbacks.
                        BillingEntityType.LEGAL -> {
                            CustomTextField(
                                modifier = Modifier.fillMaxWidth(),
                                value = document,
                                placeHolder = "CNPJ",
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Next
                                ),
                                errorMessage = cpfCpnjErrorMessage,
                                onValueChange = onDocumentChanged
                            )
                            // This field is bound to the same name value and callback as the
                            // PHYSICAL name field, only under a legal-name label.
                            CustomTextField(
                                modifier = Modifier.fillMaxWidth(),
                                value = name,
                                placeHolder = stringResource(Res.string.legal_name_text),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                                errorMessage = nameErrorMessage,
                                enabled = !readOnlyFields.name,
                                readOnly = readOnlyFields.name,
                                onValueChange = onNameChanged
                            )
                        }
                        else -> {}
                    }
                }
            }

            // The email keyboard type is requested, but any text is still passed to
            // onEmailChanged. Validation surfaces only through emailErrorMessage.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = email,
                placeHolder = stringResource(Res.string.email_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next
                ),
                errorMessage = emailErrorMessage,
                enabled = !readOnlyFields.email,
                readOnly = readOnlyFields.email,
                onValueChange = onEmailChanged
            )

            // Unlike the other fields, no readOnly flag is passed here. readOnlyFields.phone both
            // disables the field and is passed as initiallyEnteredTextValid, so a locked phone is
            // treated as valid from the start.
            PhoneField(
                modifier = Modifier.fillMaxWidth(),
                value = phone,
                placeHolder = stringResource(Res.string.phone_text),
                errorMessage = phoneErrorMessage,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                initiallyEnteredTextValid = readOnlyFields.phone,
                enabled = !readOnlyFields.phone,
                onValueChange = onPhoneChanged
            )

            // A null zipCode shows as empty text. The lock is keyed on readOnlyFields.cep rather
            // than a zip-code-named flag.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = zipCode ?: "",
                placeHolder = stringResource(Res.string.zip_code_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                enabled = !readOnlyFields.cep,
                readOnly = readOnlyFields.cep,
                onValueChange = onZipCodeChanged
            )

            // Address grouped fields
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The weights 2 and 1.5 split the row after the 8dp gap. For example, with 358dp
                // of width left, street gets 2/3.5 × 358 ≈ 205dp and number ≈ 153dp.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Always disabled and read-only regardless of readOnlyFields, so
                    // onAddressNameChanged is wired but this field never triggers it.
                    // addressErrorMessage is shown only on this field, even though the message may
                    // concern any part of the address.
                    CustomTextField(
                        modifier = Modifier.weight(2f),
                        value = addressName ?: "",
                        placeHolder = stringResource(Res.string.address_street),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        errorMessage = addressErrorMessage,
                        enabled = false,
                        readOnly = true,
                        onValueChange = onAddressNameChanged
                    )
                    // Enabled unless readOnlyFields.addressNumber locks it.
                    CustomTextField(
                        modifier = Modifier.weight(1.5f),
                        value = addressNumber ?: "",
                        placeHolder = stringResource(Res.string.address_number),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        enabled = !readOnlyFields.addressNumber,
                        readOnly = readOnlyFields.addressNumber,
                        onValueChange = onAddressNumberChanged
                    )
                }
                // District and complement split the row equally. Each one is locked independently
                // by its own ReadOnlyBillingFields flag.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CustomTextField(
                        modifier = Modifier.weight(1f),
                        value = addressDistrict ?: "",
                        placeHolder = stringResource(Res.string.address_district),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        enabled = !readOnlyFields.district,
                        readOnly = readOnlyFields.district,
                        onValueChange = onAddressDistrictChanged
                    )
                    CustomTextField(
                        modifier = Modifier.weight(1f),
                        value = addressComplement ?: "",
                        placeHolder = stringResource(Res.string.complement_text),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        enabled = !readOnlyFields.complement,
                        readOnly = readOnlyFields.complement,
                        onValueChange = onAddressComplementChanged
                    )
                }
            }

            // State and city are always disabled with no-op callbacks. They change only when the
            // caller passes new selectedState or selectedCity values, and null shows as empty.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CustomTextField(
                    modifier = Modifier.weight(1f),
                    value = selectedState ?: "",
                    placeHolder = stringResource(Res.string.address_state),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    enabled = false,
                    readOnly = true,
                    onValueChange = {}
                )
                CustomTextField(
                    modifier = Modifier.weight(1f),
                    value = selectedCity ?: "",
                    placeHolder = stringResource(Res.string.address_city),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    enabled = false,
                    readOnly = true,
                    onValueChange = {}
                )
            }

            // Adds 16dp on top of the column's 8dp spacing, separating the button from the last
            // row of fields.
            Spacer(Modifier.height(16.dp))

            // Botão final
            Button(
                onClick = onConfirmRequest,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = isConfirmButtonEnabled
            ) {

            }
        }
        // Declared after the column so it is drawn above it at the right edge. alwaysVisible keeps
        // it shown even while the content is not scrolling.
        InpScrollbarView(scrollAdapter, Modifier.align(Alignment.CenterEnd), alwaysVisible = true)
    }
}
