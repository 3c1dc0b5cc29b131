/*
 * Shows the billing-information form for one organization and relays its input, validation and
 * outcome through a screen model. Content builds the model once per screen and starts a collector
 * that turns each model notification into a localized snackbar message. It reads every form field
 * and flag from the model's state flows, so each change recomposes the form. Field edits go
 * straight back to the model's update methods. Confirming calls finalizeSetup: its success
 * callback either closes the window or returns to the telemedicine detail screen, and its failure
 * callback opens a dialog offering a support link.
 */
package vet.inpulse.app.root.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_api_forbidden
import zalnenex.app.generated.resources.error_api_unknown
import zalnenex.app.generated.resources.error_asaas_invalid_doc
import zalnenex.app.generated.resources.error_asaas_multiple_customers
import zalnenex.app.generated.resources.error_failed_create_asaas
import zalnenex.app.generated.resources.error_invalid_zip_format
import zalnenex.app.generated.resources.error_org_already_linked
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.error_zip_not_found
import zalnenex.app.generated.resources.forbidden_action
import zalnenex.app.generated.resources.success_telemedicine_linked
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.OrgBillingInfosNotification
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.address_cannot_be_empty
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.billing_info
import zalnenex.app.generated.resources.clinic_create_error
import zalnenex.app.generated.resources.contact_support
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
import vet.inpulse.app.root.views.createNewOrg.ContactInpulseSupportView
import vet.inpulse.app.root.views.createNewOrg.OrgBillingInfosView
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.ErrorMessage

import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState

/**
 * Sends every notification of the view model to the snackbar, with its message and level; runs
 * until the calling coroutine is cancelled.
 */
private suspend fun orgBillingInfosEffect(
    viewModel: OrgBillingInfosViewModel,
    snackbarSender: AppSnackbarSender,
) {
    // The message is resolved before each send, and the next notification is not taken until the
    // lambda returns, so snackbars go out one by one in the order they were emitted.
    viewModel.notifications.collect { notification ->
        snackbarSender.send(
            AppNotificationContent(AppSnackbarVisuals(message = notification.getMessage(), level = notification.level))
        )
    }
}

/**
 * The when is used as an expression with no else branch, so the compiler requires it to cover
 * every notification case; adding a case means adding its resource here. getString looks the
 * resource up for the current locale and suspends, which is why this extension is itself
 * suspending.
 */
private suspend fun OrgBillingInfosNotification.getMessage(): String =
    getString(
        when (this) {
            OrgBillingInfosNotification.AsaasInvalidDocument ->
                Res.string.error_asaas_invalid_doc

            OrgBillingInfosNotification.AsaasMultipleCustomers ->
                Res.string.error_asaas_multiple_customers

            OrgBillingInfosNotification.FailedToCreateAsaasCustomer ->
                Res.string.error_failed_create_asaas

            OrgBillingInfosNotification.InvalidZipCodeFormat ->
                Res.string.error_invalid_zip_format

            OrgBillingInfosNotification.OrganizationAlreadyLinked ->
                Res.string.error_org_already_linked

            // This is the only case mapped to a success text. Whether it appears as success or
            // error depends on the notification's level, not on this mapping.
            OrgBillingInfosNotification.TelemedicineLinked ->
                Res.string.success_telemedicine_linked

            OrgBillingInfosNotification.ForbiddenOrganization ->
                Res.string.error_api_forbidden

            OrgBillingInfosNotification.UnknownError ->
                Res.string.error_api_unknown

            OrgBillingInfosNotification.ZipCodeNotFound ->
                Res.string.error_zip_not_found

            OrgBillingInfosNotification.OrgIdNotFound ->
                Res.string.error_org_not_found

            OrgBillingInfosNotification.NoPremiumPrivileges ->
                Res.string.forbidden_action
        }
    )

/**
 * A navigator screen for one organization. The optional code is handed unchanged to the screen
 * model and is null unless a caller supplies it.
 */
class OrgBillingInfosScreen(
    private val orgId: Uuid,
    private val telemedicineCentralCode: String? = null,
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel runs this factory only once for this screen, so the same model, with
        // its state and pending work, survives recomposition.
        val viewModel = rememberScreenModel { OrgBillingInfosViewModel(orgId, telemedicineCentralCode) }
        val snackbarSender = LocalSnackbarSender.current

        // Keyed on the model, the effect starts one collector for the screen's life and cancels it
        // when Content leaves composition. The sender is captured at launch, so a later change of
        // LocalSnackbarSender is not picked up because it is not a key.
        LaunchedEffect(viewModel) {
            orgBillingInfosEffect(viewModel, snackbarSender)
        }

        val navigator = LocalNavigator.currentOrThrow
        val windowController = LocalWindowController.currentOrThrow
        // Each model flow is read as Compose state, so any change to a field recomposes this
        // function and passes the new value into the form.
        val billingEntityType by viewModel.billingEntityType.collectAsState()
        val billingReadOnly by viewModel.readOnlyFields.collectAsState()
        val billingDocument by viewModel.billingDocument.collectAsState()
        val billingName by viewModel.billingName.collectAsState()
        val billingEmail by viewModel.billingEmail.collectAsState()
        val billingPhone by viewModel.billingPhone.collectAsState()
        val addressZip by viewModel.zipCode.collectAsState()
        val addressName by viewModel.addressName.collectAsState()
        val addressNumber by viewModel.addressNumber.collectAsState()
        val addressComplement by viewModel.addressComplement.collectAsState()
        val addressDistrict by viewModel.addressDistrict.collectAsState()
        val billingSelectedState by viewModel.selectedState.collectAsState()
        val billingSelectedCity by viewModel.selectedCity.collectAsState()

        // isLoading drives the bar above the form, while the other two flags are passed into the
        // form so it can show their own progress.
        val isLoading by viewModel.isLoading.collectAsState()
        val isCheckingAsaas by viewModel.isCheckingAsaas.collectAsState()
        val addressCepLoading by viewModel.isSearchingCep.collectAsState()
        // validationState holds one empty-field flag per field. isEmailInvalid is a separate flag
        // for a malformed email, and canSubmit decides whether the confirm button is enabled.
        val validation by viewModel.validationState.collectAsState()
        val isEmailInvalid by viewModel.isEmailInvalid.collectAsState()
        val canSubmit by viewModel.canSubmit.collectAsState()

        // Kept in remembered local state rather than in the model. It is set only by a failed
        // finalizeSetup, cleared by either dialog exit, and lost if Content leaves composition.
        var showContactSupportDialog by remember { mutableStateOf(false) }

        val uriHandler = LocalUriHandler.current
        // Fixed link opened through the platform URI handler when the user asks the dialog to
        // message support.
        val contactUrl = "https://api.whatsapp.com/send?phone=5500000000000&text=Ol%C3%A1,%20enfrentei%20dificuldades%20durante%20o%20processo%20de%20cadastro%20da%20minha%20cl%C3%ADnica."

        // Both branches take 4 dp, so toggling the bar does not move the form below;
        // AnimatedContent only animates the swap.
        AnimatedContent(targetState = isLoading) { isLoading ->
            if (isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = MaterialTheme.colorScheme.primary
                )
            } else {
                Spacer(Modifier.height(4.dp))
            }
        }

        val topBarState = LocalTopBarState.currentOrThrow
        // The top bar is set from inside composition, so the title and back button are reapplied
        // on each recomposition. Back pops only this screen, via navigator::pop, and does not call
        // the model.
        topBarState.properties(
            title = stringResource(Res.string.billing_info),
            navigationIcon = {
                IconButton(onClick = navigator::pop) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(Res.string.back_icon_description)
                    )
                }
            }
        )

        // The form holds no state of its own. Every value comes from the flows above, and every
        // edit callback goes straight to the matching model update method, which feeds the new
        // value back through its flow.
        OrgBillingInfosView(
            isConfirmButtonEnabled = canSubmit,
            isCheckingAsaas = isCheckingAsaas,
            isSearchingCep = addressCepLoading,
            nameErrorMessage = errorMessage(
                hasError = validation.nameEmpty,
                res = Res.string.name_cannot_be_empty
            ),
            cpfCpnjErrorMessage = errorMessage(
                hasError = validation.cpfCnpjEmpty,
                res = Res.string.document_cannot_be_empty
            ),
            phoneErrorMessage = errorMessage(
                hasError = validation.phoneEmpty,
                res = Res.string.phone_cannot_be_empty
            ),
            emailErrorMessage = when {
                // An empty email takes precedence: when both flags are true, only the empty-field
                // message shows, and the format message appears only while the empty flag is
                // false.
                validation.emailEmpty -> ErrorMessage(stringResource(Res.string.email_cannot_be_empty))
                isEmailInvalid -> ErrorMessage(stringResource(Res.string.email_text_field_error_message))
                else -> null
            },
            addressErrorMessage = errorMessage(
                hasError = validation.addressEmpty,
                res = Res.string.address_cannot_be_empty
            ),
            entityType = billingEntityType,
            readOnlyFields = billingReadOnly,
            document = billingDocument,
            name = billingName,
            email = billingEmail,
            phone = billingPhone,
            zipCode = addressZip,
            addressName = addressName,
            addressNumber = addressNumber,
            addressComplement = addressComplement,
            addressDistrict = addressDistrict,
            selectedState = billingSelectedState,
            selectedCity = billingSelectedCity,
            onAddressNameChanged = viewModel::updateAddressName,
            onZipCodeChanged = viewModel::updateZipCode,
            onAddressComplementChanged = viewModel::updateAddressComplement,
            onAddressDistrictChanged = viewModel::updateAddressDistrict,
            onAddressNumberChanged = viewModel::updateAddressNumber,
            onSelectedStateChanged = viewModel::updateSelectedState,
            onSelectedCityChanged = viewModel::updateSelectedCity,
            onEntityTypeChanged = viewModel::updateBillingEntityType,
            onDocumentChanged = viewModel::updateBillingDocument,
            onNameChanged = viewModel::updateBillingName,
            onEmailChanged = viewModel::updateBillingEmail,
            onPhoneChanged = viewModel::updateBillingPhone,
            onConfirmRequest = {
                viewModel.finalizeSetup(
                    onSuccess = {
                        // Opened from the device onboarding flow: close the whole window instead of popping back
                        val shouldCloseScreen = navigator.items.any {
                            // Checks the whole back stack, not just the previous screen, so the
                            // onboarding screen counts even if other screens sit between it and
                            // this one.
                            it is DeviceSerialNumberScreen
                        }
                        if (shouldCloseScreen) {
                            windowController.close()
                        } else {
                            // Pops this screen and any above the nearest telemedicine detail
                            // screen, leaving that detail screen on top.
                            navigator.popUntil { it is OrgTelemedicineDetailScreen }
                        }
                    },
                    onFailure = { showContactSupportDialog = true }
                )
            }
        )

        // Shown after finalizeSetup reports failure. Dismissing outside the dialog and pressing
        // the back icon both just clear the flag, without retrying.
        if (showContactSupportDialog) {
            Dialog(
                onDismissRequest = { showContactSupportDialog = false }
            ) {
                // The surface has a fixed 220 dp height, so the support view below fills whatever
                // space remains after the header row.
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.height(220.dp)
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            IconButton(
                                onClick = { showContactSupportDialog = false }
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = null
                                )
                            }
                            Text(
                                text = stringResource(Res.string.contact_support),
                                style = MaterialTheme.typography.titleLarge
                            )
                        }
                        // The support view takes its title from the creation-error resource and
                        // opens the link below when the user asks to send a message.
                        ContactInpulseSupportView(
                            title = stringResource(Res.string.clinic_create_error),
                            modifier = Modifier
                                .padding(vertical = 8.dp, horizontal = 16.dp)
                                .fillMaxSize(),
                            onSendMessageToSupportRequest = {

                                try {
                                    // Any exception from opening the link is printed and
                                    // swallowed, so the dialog stays open and the screen keeps
                                    // running.
                                    uriHandler.openUri(contactUrl)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
