/*
 * Renders a scrollable form for an organization's billing data. Every field value, error message
 * and loading flag arrives as a parameter, and every edit leaves through a matching callback, so
 * the caller owns the form state. The only local state is whether the entity-type menu is open.
 * Picking a type reports it upward; once the type is anything but NONE, a document field and a
 * name field for that type appear. Shared contact and address fields follow, and a confirm button
 * sits below the scrolling area.
 */
package vet.inpulse.app.root.views.createNewOrg

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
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
import vet.inpulse.app.registration.utils.BrazilianUF
import vet.inpulse.app.registration.views.shared.NullableDropDownMenuBox
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.PhoneField
import vet.inpulse.app.registration.views.shared.CnpjVisualTransformation
import vet.inpulse.app.registration.views.shared.CpfVisualTransformation
import vet.inpulse.app.registration.views.shared.CepVisualTransformation
import vet.inpulse.app.root.viewModels.ReadOnlyBillingFields
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * The opt-in covers the experimental Material3 exposed-dropdown APIs used for the entity-type
 * picker. readOnlyFields switches individual name, email and phone fields to read-only and hides
 * their clear icons. isCheckingAsaas and isSearchingCep disable the document and zip fields while
 * flagging them as loading. Nullable address values are shown as empty text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrgBillingInfosView(
    modifier: Modifier = Modifier,
    isConfirmButtonEnabled: Boolean,
    isCheckingAsaas: Boolean,
    isSearchingCep: Boolean,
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
    selectedState: BrazilianUF?,
    selectedCity: String?,
    onAddressNameChanged: (String) -> Unit,
    onZipCodeChanged: (String) -> Unit,
    onAddressComplementChanged: (String) -> Unit,
    onAddressDistrictChanged: (String) -> Unit,
    onAddressNumberChanged: (String) -> Unit,
    onSelectedStateChanged: (BrazilianUF) -> Unit,
    onSelectedCityChanged: (String) -> Unit,
    onEntityTypeChanged: (BillingEntityType) -> Unit,
    onDocumentChanged: (String) -> Unit,
    onNameChanged: (String) -> Unit,
    onEmailChanged: (String) -> Unit,
    onPhoneChanged: (String) -> Unit,
    onConfirmRequest: () -> Unit,
) {
    // This open flag lives only in this composable. remember keeps it across recompositions but
    // not across a configuration change, and the caller never sees it.
    var isTypeMenuExpanded by remember { mutableStateOf(false) }
    // The same scroll state drives both the scrolling column and the scrollbar adapter, so the
    // overlay scrollbar tracks the content position.
    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState)

    // The outer column stacks the scrolling box above the confirm button.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the box whatever height is left after the button is measured. The
        // column inside therefore has a bounded height to scroll within, and the button stays on
        // screen however long the form grows.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The padding comes after verticalScroll, so it is applied to the scrolled content
            // rather than to the scroll viewport.
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(scrollState).padding(
                    horizontal = 16.dp
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {

                // The disclaimer text is prefixed with an asterisk.
                Text(
                    "* ${stringResource(Res.string.billing_data_disclaimer)}",
                    modifier = Modifier.padding(vertical = 8.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )

                // Entity type dropdown
                ExposedDropdownMenuBox(
                    expanded = isTypeMenuExpanded,
                    onExpandedChange = { isTypeMenuExpanded = it },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // This text field only displays the current type's label. Typing is ignored
                    // (readOnly, with an empty onValueChange). The PrimaryNotEditable anchor makes
                    // a tap on it toggle the menu through onExpandedChange.
                    OutlinedTextField(
                        value = stringResource(entityType.label),
                        onValueChange = {},
                        modifier = Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth(),
                        readOnly = true,
                        label = {},
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(
                                expanded = isTypeMenuExpanded
                            )
                        }
                    )
                    // Choosing an item reports the type through onEntityTypeChanged and closes the
                    // menu. The selected type is not set locally; it only changes when the caller
                    // passes a new entityType back.
                    ExposedDropdownMenu(
                        expanded = isTypeMenuExpanded,
                        onDismissRequest = { isTypeMenuExpanded = false }
                    ) {
                        // NONE is filtered out, so this menu can move between real types but never
                        // back to NONE. With entries NONE, PHYSICAL and LEGAL, the menu shows two
                        // items.
                        BillingEntityType.entries.filter { it != BillingEntityType.NONE }
                            .forEach { type ->
                                DropdownMenuItem(
                                    text = { Text(stringResource(type.label)) },
                                    onClick = {
                                        onEntityTypeChanged(type)
                                        isTypeMenuExpanded = false
                                    }
                                )
                            }
                    }
                }

                // Entity fields (only when type is selected)
                if (entityType != BillingEntityType.NONE) {
                    // AnimatedContent keyed on entityType animates a switch between the CPF and
                    // CNPJ layouts. The lambda reads its own type argument rather than entityType,
                    // so the outgoing layout keeps rendering its old type during the transition.
                    AnimatedContent(targetState = entityType) { type ->
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The when must be exhaustive over the enum, so NONE needs a branch.
                            // The surrounding if already keeps NONE from reaching this point.
                            when (type) {
                                BillingEntityType.PHYSICAL -> {
                                    // CPF and CNPJ share one document string and one
                                    // onDocumentChanged callback; only the label and the visual
                                    // transformation differ. A visual transformation changes only
                                    // how the text is displayed, so the callback receives the raw
                                    // typed text. The field is disabled while the check flag is
                                    // set.
                                    CustomTextField(
                                        Modifier.fillMaxWidth(),
                                        document,
                                        "CPF",
                                        KeyboardOptions(
                                            keyboardType = KeyboardType.Number,
                                            imeAction = ImeAction.Next
                                        ),
                                        errorMessage = cpfCpnjErrorMessage,
                                        enabled = !isCheckingAsaas,
                                        visualTransformation = CpfVisualTransformation,
                                        isLoading = isCheckingAsaas,
                                        onValueChangeRequest = onDocumentChanged
                                    )
                                    // The name field goes read-only when readOnlyFields.name is
                                    // true, and its clear icon is hidden in exactly that case, so
                                    // a locked value cannot be wiped.
                                    CustomTextField(
                                        Modifier.fillMaxWidth(),
                                        name,
                                        stringResource(Res.string.name_text),
                                        KeyboardOptions(imeAction = ImeAction.Next),
                                        errorMessage = nameErrorMessage,
                                        clearIconShow = !readOnlyFields.name,
                                        readOnly = readOnlyFields.name,
                                        onValueChangeRequest = onNameChanged
                                    )
                                }

                                BillingEntityType.LEGAL -> {
                                    // This mirrors the PHYSICAL branch, with the CNPJ label and
                                    // formatting applied to the same document value.
                                    CustomTextField(
                                        Modifier.fillMaxWidth(),
                                        document,
                                        "CNPJ",
                                        KeyboardOptions(
                                            keyboardType = KeyboardType.Number,
                                            imeAction = ImeAction.Next
                                        ),
                                        errorMessage = cpfCpnjErrorMessage,
                                        enabled = !isCheckingAsaas,
                                        visualTransformation = CnpjVisualTransformation,
                                        isLoading = isCheckingAsaas,
                                        onValueChangeRequest = onDocumentChanged
                                    )
                                    // The same name value and callback are used here as in the
                                    // PHYSICAL branch; only the label resource differs.
                                    CustomTextField(
                                        Modifier.fillMaxWidth(),
                                        name,
                                        stringResource(Res.string.legal_name_text),
                                        KeyboardOptions(imeAction = ImeAction.Next),
                                        errorMessage = nameErrorMessage,
                                        clearIconShow = !readOnlyFields.name,
                                        readOnly = readOnlyFields.name,
                                        onValueChangeRequest = onNameChanged
                                    )
                                }

                                BillingEntityType.NONE -> {}
                            }
                        }
                    }
                }

                // Email is shown for every entity type, including NONE. Its read-only and
                // clear-icon settings follow readOnlyFields.email the same way the name field
                // follows readOnlyFields.name.
                CustomTextField(
                    Modifier.fillMaxWidth(),
                    email,
                    stringResource(Res.string.email_text),
                    KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next
                    ),
                    errorMessage = emailErrorMessage,
                    clearIconShow = !readOnlyFields.email,
                    readOnly = readOnlyFields.email,
                    onValueChangeRequest = onEmailChanged
                )
                // PhoneField takes its error message, keyboard options and the two
                // readOnlyFields.phone flags by position, so the argument order here must match
                // its parameter order.
                PhoneField(
                    Modifier.fillMaxWidth(),
                    phone,
                    stringResource(Res.string.phone_text),
                    phoneErrorMessage,
                    KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    readOnlyFields.phone,
                    !readOnlyFields.phone,
                    onPhoneChangeRequest = onPhoneChanged
                )
                // A null zip code is shown as empty. The field is disabled and flagged as loading
                // while isSearchingCep is true, and it takes no error message.
                CustomTextField(
                    Modifier.fillMaxWidth(),
                    zipCode ?: "",
                    stringResource(Res.string.zip_code_text),
                    KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    enabled = !isSearchingCep,
                    visualTransformation = CepVisualTransformation,
                    isLoading = isSearchingCep,
                    onValueChangeRequest = onZipCodeChanged
                )

                // Street and number share this row in a 2 : 1.5 ratio. After the 8.dp gap, the
                // street gets 2/3.5, about 57% of the width, and the number about 43%.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // addressErrorMessage is shown only under the street field, even though it is
                    // the one address error passed in.
                    CustomTextField(
                        Modifier.weight(2f),
                        addressName ?: "",
                        stringResource(Res.string.address_street),
                        KeyboardOptions(imeAction = ImeAction.Next),
                        errorMessage = addressErrorMessage,
                        onValueChangeRequest = onAddressNameChanged
                    )
                    // The house number is kept as free text, not parsed as a number; a null value
                    // shows as empty.
                    CustomTextField(
                        Modifier.weight(1.5F),
                        addressNumber ?: "",
                        stringResource(Res.string.address_number),
                        KeyboardOptions(imeAction = ImeAction.Next),
                        onValueChangeRequest = onAddressNumberChanged
                    )
                }
                // District and state split this row 0.7 to 0.3, about 70% and 30% of the width
                // after the gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CustomTextField(
                        Modifier.weight(0.7f),
                        addressDistrict ?: "",
                        stringResource(Res.string.address_district),
                        KeyboardOptions(imeAction = ImeAction.Next),
                        onValueChangeRequest = onAddressDistrictChanged
                    )


                    // The state picker accepts a null selection, so no state is chosen until one
                    // arrives from the caller. It lists every BrazilianUF entry, labels each by
                    // its code, and reports a pick through onSelectedStateChanged.
                    NullableDropDownMenuBox(
                        Modifier.weight(0.3f),
                        selected = selectedState,
                        itemsList = BrazilianUF.entries.toList(),
                        label = stringResource(Res.string.address_state),
                        getItemText = { it.code },
                        onItemSelected = onSelectedStateChanged,
                    )


                }


                // Like the other optional address fields, a null complement shows as empty.
                CustomTextField(
                    Modifier.fillMaxWidth(),
                    addressComplement ?: "",
                    stringResource(Res.string.complement_text),
                    KeyboardOptions(imeAction = ImeAction.Next),
                    onValueChangeRequest = onAddressComplementChanged
                )
                // The city is typed as free text into selectedCity, not chosen from a list. As the
                // last field it uses ImeAction.Done instead of Next.
                CustomTextField(
                    Modifier.fillMaxWidth(),
                    selectedCity ?: "",
                    stringResource(Res.string.address_city),
                    KeyboardOptions(imeAction = ImeAction.Done),
                    onValueChangeRequest = onSelectedCityChanged
                )


            }
            // The scrollbar is overlaid on the right edge of the same Box that holds the scrolling
            // column. It shares scrollAdapter, so it follows scrollState.
            InpScrollbarView(
                adapter = scrollAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }

        // The button sits outside the weighted box, so it never scrolls away. Whether it can be
        // pressed depends only on isConfirmButtonEnabled from the caller; pressing it calls
        // onConfirmRequest without checking anything here.
        Button (
            onClick = onConfirmRequest,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 16.dp, bottom = 12.dp),
            enabled = isConfirmButtonEnabled
        ) {

        }
    }
}
