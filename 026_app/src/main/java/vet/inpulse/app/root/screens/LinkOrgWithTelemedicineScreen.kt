/*
 * Runs the step where an organization is linked to a telemedicine center by entering a reference
 * code. Edits and the advance and refuse actions go to the screen model, which exposes the code
 * and a loading flag as state. Every notification the model emits becomes a localized snackbar. On
 * success or refusal the screen either closes the whole window or pops back to the telemedicine
 * detail screen, depending on what is in the back stack. When the model calls its onAsaasRequired
 * callback, the screen pushes the billing info screen with the id and code that callback receives.
 */
package vet.inpulse.app.root.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.step_link_telemedicine
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters.OrgTelemedicineDetailScreen
import vet.inpulse.app.root.viewModels.LinkOrgWithTelemedicineViewModel
import vet.inpulse.app.root.views.createNewOrg.LinkOrgWithTelemedicineView
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.window.WindowController
import zalnenex.app.generated.resources.error_device_not_valid
import zalnenex.app.generated.resources.error_org_already_linked
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.forbidden_action
import zalnenex.app.generated.resources.missing_payment_account
import zalnenex.app.generated.resources.success_telemedicine_linked
import zalnenex.app.generated.resources.telemedicine_invalid_reference_code
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.LinkOrgWithTelemedicineNotification

class LinkOrgWithTelemedicineScreen(
    private val orgId: Uuid,
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so the model
        // is built with the orgId present at first composition.
        val viewModel: LinkOrgWithTelemedicineViewModel = rememberScreenModel { LinkOrgWithTelemedicineViewModel(orgId) }
        val snackbarSender = LocalSnackbarSender.current
        val navigator = LocalNavigator.currentOrThrow
        val windowController = LocalWindowController.currentOrThrow

        val referenceCode by viewModel.referenceCode.collectAsState()
        val isLoading by viewModel.isLoading.collectAsState()

        // Keyed on the model, so a single collector runs for the screen's lifetime instead of
        // restarting on each recomposition. Each notification is turned into text inside this
        // coroutine, because getMessage suspends. The snackbar level comes from the notification
        // itself.
        LaunchedEffect(viewModel) {
            viewModel.notifications.collect { notification ->
                snackbarSender.send(
                    AppNotificationContent(
                        AppSnackbarVisuals(message = notification.getMessage(), level = notification.level)
                    )
                )
            }
        }

        // The back icon always pops exactly one screen. Success and refusal instead go through
        // navigateBackOrClose, which may close the window or pop several screens.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.step_link_telemedicine),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "arrow-back")
                }
            },
        )

        LinkOrgWithTelemedicineView(
            referenceCode = referenceCode,
            isLoading = isLoading,
            onReferenceCodeChanged = viewModel::updateReferenceCode,
            onAdvanceRequest = {
                viewModel.onAdvance(
                    onSuccess = { navigateBackOrClose(navigator, windowController) },
                    onAsaasRequired = { id, code -> navigator.push(OrgBillingInfosScreen(id, code)) }
                )
            },
            onRefuseRequest = { navigateBackOrClose(navigator, windowController) },
        )
    }

    // In the create-new-org flow the whole window is closed instead of popping back.
    private fun navigateBackOrClose(
        navigator: Navigator,
        windowController: WindowController,
    ) {
        // The whole back stack is scanned, not just the top, so the serial-number screen marks the
        // create-new-org flow wherever it sits below this one.
        val isCreateNewOrgFlow = navigator.items.any { it is DeviceSerialNumberScreen }
        if (isCreateNewOrgFlow) {
            windowController.close()
        } else {
            // Pops every screen above the nearest telemedicine detail screen, leaving that detail
            // screen visible.
            navigator.popUntil { it is OrgTelemedicineDetailScreen }
        }
    }
}

/**
 * The when has no else branch, so it must cover every notification case, and a new case fails to
 * compile until it gets a string here. NoPremiumPrivileges uses the generic forbidden-action text
 * rather than a message of its own.
 */
private suspend fun LinkOrgWithTelemedicineNotification.getMessage(): String = getString(
    when (this) {
        LinkOrgWithTelemedicineNotification.TelemedicineLinked -> Res.string.success_telemedicine_linked
        LinkOrgWithTelemedicineNotification.InvalidReferenceCode -> Res.string.telemedicine_invalid_reference_code
        LinkOrgWithTelemedicineNotification.DeviceNotValid -> Res.string.error_device_not_valid
        LinkOrgWithTelemedicineNotification.OrgIdNotFound -> Res.string.error_org_not_found
        LinkOrgWithTelemedicineNotification.OrgAlreadyLinked -> Res.string.error_org_already_linked
        LinkOrgWithTelemedicineNotification.MissingPaymentAccount -> Res.string.missing_payment_account
        LinkOrgWithTelemedicineNotification.NoPremiumPrivileges -> Res.string.forbidden_action
    }
)
