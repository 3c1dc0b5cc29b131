/*
 * A Voyager screen where the user links an organization to telemedicine by entering a reference
 * code. Content obtains a view model bound to orgId, collects its reference code and link state,
 * and hands both to the body composable with callbacks for editing the code and going back. When
 * the link state turns to Success, the screen records that in the app state store and pops itself.
 * A separate effect turns each view-model notification into a localized snackbar through
 * getMessage.
 */
package vet.inpulse.app.root.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_device_not_valid
import zalnenex.app.generated.resources.error_org_already_linked
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.forbidden_action
import zalnenex.app.generated.resources.missing_payment_account
import zalnenex.app.generated.resources.success_telemedicine_linked
import zalnenex.app.generated.resources.telemedicine_invalid_reference_code
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.LinkOrgWithTelemedicineNotification
import vet.inpulse.app.root.viewModels.LinkOrgWithTelemedicineViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

/**
 * orgId is read only when the view model is first created, because rememberScreenModel keeps that
 * model for the screen's lifetime.
 */
class LinkOrgWithTelemedicineScreen(private val orgId: String) : Screen {
    @Composable
    override fun Content() {
        rememberScreenModel { LinkOrgWithTelemedicineViewModel(orgId) }.also { viewModel ->
            val code by viewModel.referenceCode.collectAsState()
            val linkState by viewModel.linkState.collectAsState()

            val snackbarHostState = viewModel.snackbarHostState
            val navigator = LocalNavigator.currentOrThrow
            val appStateStore = AppStateStoreProvider.current

            // Keyed on linkState, so this effect runs again on every state change. Only Success
            // updates the store and pops the screen, and every other state leaves the user here.
            LaunchedEffect(key1 = linkState) {
                if (linkState is LinkOrgWithTelemedicineViewModel.LinkState.Success) {
                    appStateStore.updateLinkError(
                        LinkOrgWithTelemedicineViewModel.LinkState.Success
                    )
                    navigator.pop()
                }
            }

            // The body gets this same sender, so its snackbars and the view-model notifications
            // both go through one host state.
            val snackbarSender =
                AppSnackbarSender(snackbarHostState, sendSnackbarAtFirstPosition = true)
            // Keyed on the view model rather than on changing state, so the collector starts once,
            // survives recompositions, and is cancelled when Content leaves composition.
            LaunchedEffect(viewModel) {
                launch {
                    viewModel.notifications
                        .collect { notification ->
                            snackbarSender.send(
                                AppNotificationContent(
                                    snackbarVisuals = AppSnackbarVisuals(
                                        message = notification.getMessage(),
                                        level = notification.level
                                    )
                                )
                            )
                        }
                }
            }

            Scaffold(
                bottomBar = { AppBottomSnackbarHost(snackbarHostState) }
            ) { paddingValues ->
                Box(
                    Modifier
                        .background(color = MaterialTheme.colorScheme.background)
                        .padding(paddingValues)
                ) {
                    // The callbacks are function references, so edits to the code go straight to
                    // the view model and the body can leave the screen without holding the
                    // navigator itself.
                    LinkOrgWithTelemedicineScreenBody(
                        code = code,
                        linkState = linkState,
                        snackbarSender = snackbarSender,
                        updateReferenceCode = viewModel::updateReferenceCode,
                        goBack = navigator::pop
                    )
                }
            }
        }
    }
}

/**
 * getString suspends, so this must run in a coroutine such as the notification collector above.
 * The when is used as an expression with no else branch, so it must cover every notification case,
 * and a new case will not compile until it gets a branch here.
 */
private suspend fun LinkOrgWithTelemedicineNotification.getMessage(): String {
    return getString(
        resource = when (this) {
            LinkOrgWithTelemedicineNotification.OrgAlreadyLinked ->
                Res.string.error_org_already_linked

            LinkOrgWithTelemedicineNotification.DeviceNotValid ->
                Res.string.error_device_not_valid

            LinkOrgWithTelemedicineNotification.OrgIdNotFound ->
                Res.string.error_org_not_found

            LinkOrgWithTelemedicineNotification.InvalidReferenceCode ->
                Res.string.telemedicine_invalid_reference_code

            LinkOrgWithTelemedicineNotification.TelemedicineLinked ->
                Res.string.success_telemedicine_linked

            LinkOrgWithTelemedicineNotification.MissingPaymentAccount ->
                Res.string.missing_payment_account

            // This case reuses the general forbidden-action text and has no message of its own.
            LinkOrgWithTelemedicineNotification.NoPremiumPrivileges ->
                Res.string.forbidden_action
        }
    )
}
