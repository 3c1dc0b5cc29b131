/*
 * Shows and edits the billing details of the organization identified by orgId, as the step that
 * finishes that organization's setup. Content collects each StateFlow of OrgBillingInfosViewModel,
 * turns the validation flags into error messages, and hands values and change handlers to
 * OrgBillingInfosView, which renders the form. Pressing finalize calls finalizeSetup with two
 * callbacks. On success, finishSetup leaves the flow: it closes the window or pops back in the
 * navigator. On failure, a dialog offers the user a link to support. The only state held in the
 * screen itself is the flag that shows that dialog.
 */
package vet.inpulse.app.root.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.address_cannot_be_empty
import zalnenex.app.generated.resources.billing_info
import zalnenex.app.generated.resources.document_cannot_be_empty
import zalnenex.app.generated.resources.email_cannot_be_empty
import zalnenex.app.generated.resources.email_text_field_error_message
import zalnenex.app.generated.resources.name_cannot_be_empty
import zalnenex.app.generated.resources.phone_cannot_be_empty
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters.OrgTelemedicineDetailScreen
import vet.inpulse.app.root.viewModels.OrgBillingInfosViewModel
import vet.inpulse.app.root.views.createNewOrg.OrgBillingInfosView
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.window.WindowController

class OrgBillingInfosScreen(private val orgId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions, so the
        // field values survive while the user types; orgId is captured once, when the model is
        // created.
        val viewModel = rememberScreenModel { OrgBillingInfosViewModel(orgId) }
        val snackbarHostState = LocalSnackbarSender.current
        val navigator = LocalNavigator.currentOrThrow
        val windowController = LocalWindowController.currentOrThrow

        // Each collected value recomposes the screen when its flow emits, so the form always
        // renders the view model's current values rather than a local copy.
        val billingEntityType by viewModel.billingEntityType.collectAsState()
        val readOnlyFields by viewModel.readOnlyFields.collectAsState()
        val document by viewModel.billingDocument.collectAsState()
        val name by viewModel.billingName.collectAsState()
        val email by viewModel.billingEmail.collectAsState()
        val phone by viewModel.billingPhone.collectAsState()
        val zip by viewModel.zipCode.collectAsState()
        val addressName by viewModel.addressName.collectAsState()
        val addressNumber by viewModel.addressNumber.collectAsState()
        val addressComplement by viewModel.addressComplement.collectAsState()
        val addressDistrict by viewModel.addressDistrict.collectAsState()
        val selectedState by viewModel.selectedState.collectAsState()
        val selectedCity by viewModel.selectedCity.collectAsState()
        val isLoading by viewModel.isLoading.collectAsState()
        val validation by viewModel.validationState.collectAsState()
        val isEmailInvalid by viewModel.isEmailInvalid.collectAsState()
        val canSubmit by viewModel.canSubmit.collectAsState()
        // This flag is local to the screen and not in the view model, so only the failure callback
        // and the dialog's own buttons change it.
        var showContactSupportDialog = remember { mutableStateOf(false) }
        val uriHandler = LocalUriHandler.current

        val supportUrl = "https://api.whatsapp.com/send?phone=5500000000000&text=Ol%C3%A1,%20enfrentei%20dificuldades%20durante%20o%20processo%20de%20cadastro%20da%20minha%20cl%C3%ADnica."

        // The effect is keyed on viewModel, so observeSetup starts once per view model instance
        // rather than on every recomposition, and is cancelled when the screen leaves composition.
        LaunchedEffect(viewModel) { viewModel.observeSetup(snackbarHostState) }

        // The spinner is drawn only while isLoading is true; when it is false the animated content
        // is empty, and the form below stays composed either way.
        AnimatedContent(
            targetState = isLoading,
            content = { loading ->
                if (loading) {
                    CircularProgressIndicator()
                }
            }
        )

        // The top bar title and back arrow are set again on every recomposition; the back arrow
        // pops only this screen off the navigator.
        LocalTopBarState.currentOrThrow
            .properties(
                stringResource(Res.string.billing_info),
                navigationIcon = {
                    IconButton(onClick = { navigator.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        // Each validation flag is turned into an optional message with its own string resource;
        // the view gets these as separate parameters, one per field group.
        val nameError = validation.nameEmpty.errorMessage(Res.string.name_cannot_be_empty)
        val documentError = validation.cpfCnpjEmpty.errorMessage(Res.string.document_cannot_be_empty)
        val phoneError = validation.phoneEmpty.errorMessage(Res.string.phone_cannot_be_empty)
        // A missing email takes precedence over a bad format: if emailEmpty and isEmailInvalid are
        // both true, only the "cannot be empty" message is shown. The format message appears only
        // when the field has text that fails the check.
        val emailError = when {
            validation.emailEmpty -> ErrorMessage(stringResource(Res.string.email_cannot_be_empty))
            isEmailInvalid -> ErrorMessage(stringResource(Res.string.email_text_field_error_message))
            else -> null
        }
        val addressError = validation.addressEmpty.errorMessage(Res.string.address_cannot_be_empty)

        // The trailing Unit fixes the lambda's type to () -> Unit whatever finalizeSetup returns,
        // which matches the shape of onFinalizeClick. The orgId given to onSuccess comes from the
        // view model and shadows the screen's own property inside that lambda.
        val onFinalize = {
            viewModel.finalizeSetup(
                onSuccess = { orgId -> finishSetup(navigator, windowController, orgId) },
                onFailure = { showContactSupportDialog.value = true }
            )
            Unit
        }

        // Setters go straight to view model methods by reference, so each edit flows through the
        // view model and returns here through the collected state. The selected state and city are
        // passed in without setters.
        OrgBillingInfosView(
            canSubmit = canSubmit,
            nameError = nameError,
            documentError = documentError,
            phoneError = phoneError,
            emailError = emailError,
            addressError = addressError,
            billingEntityType = billingEntityType,
            readOnlyFields = readOnlyFields,
            document = document,
            name = name,
            email = email,
            phone = phone,
            zip = zip,
            addressName = addressName,
            addressNumber = addressNumber,
            addressComplement = addressComplement,
            addressDistrict = addressDistrict,
            selectedState = selectedState,
            selectedCity = selectedCity,
            setBillingEntityType = viewModel::setBillingEntityType,
            setDocument = viewModel::onChangeDocument,
            setName = viewModel::onChangeName,
            setEmail = viewModel::onChangeEmail,
            setPhone = viewModel::onChangePhone,
            setZipCode = viewModel::onChangeZip,
            setAddressName = viewModel::onChangeAddressName,
            setAddressNumber = viewModel::onChangeAddressNumber,
            setAddressComplement = viewModel::onChangeAddressComplement,
            setAddressDistrict = viewModel::onChangeAddressDistrict,
            onFinalizeClick = onFinalize
        )

        // The dialog appears only after finalizeSetup reports failure. Tapping outside it or
        // pressing Cancel hides it, and the next failure opens it again.
        if (showContactSupportDialog.value) {
            Dialog(onDismissRequest = { showContactSupportDialog.value = false }) {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 3.dp
                ) {
                    Column(
                        modifier = Modifier.padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            modifier = Modifier.fillMaxWidth().padding(8.dp),
                            text = "Parece que ocorreu um erro ou existe uma pendência no cadastro da sua clínica.\n\nDeseja entrar em contato com o suporte para resolver o problema?",
                            textAlign = TextAlign.Center
                        )
                        // Cancel only clears the flag, so the form and everything entered in it
                        // stay as they were.
                        FilledTonalButton(
                        modifier = Modifier.fillMaxWidth(), onClick = { showContactSupportDialog.value = false }) {
                            Text("Cancelar")
                        }
                        // The contact button opens the support URL through the platform URI
                        // handler. It does not clear the flag, so the dialog is still showing when
                        // the user comes back.
                        Button(
                        modifier = Modifier.fillMaxWidth(), onClick = { uriHandler.openUri(supportUrl) }) {
                            Text("Entrar em Contato")
                        }
                    }
                }
            }
        }
    }

    // Closes the window when the device serial number flow is on the stack, otherwise returns to the telemedicine detail screen.
    private fun finishSetup(navigator: Navigator, windowController: WindowController, orgId: Uuid) {
        // items holds the whole back stack, so a DeviceSerialNumberScreen at any depth, not just
        // directly below this one, makes the window close. The navigator stack is then left
        // untouched.
        val shouldCloseScreen = navigator.items.any { it is DeviceSerialNumberScreen }
        if (shouldCloseScreen) windowController.close()
        else navigator.popUntil { it is OrgTelemedicineDetailScreen }
    }
}
