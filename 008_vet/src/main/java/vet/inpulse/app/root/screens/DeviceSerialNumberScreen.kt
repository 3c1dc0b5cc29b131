/*
 * Lets the user enter a device serial number and an organization name for a new organization,
 * showing an inline error under each field whose validation reports it empty. The view model owns
 * all field, validation and loading state; this screen collects those flows and sends edits and
 * the confirm request back to it. On success it pushes LinkOrgWithTelemedicineScreen. A coroutine
 * tied to the composition turns the view model's notifications into snackbars, and a local flag
 * controls a help dialog.
 */
package vet.inpulse.app.root.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.create_org
import zalnenex.app.generated.resources.error_name_required
import zalnenex.app.generated.resources.error_serial_required
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.root.viewModels.CreateNewOrgDeviceSerialNumberViewModel
import vet.inpulse.app.root.views.createNewOrg.DeviceSerialNumberView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import org.jetbrains.compose.resources.getString
import zalnenex.app.generated.resources.error_device_not_valid
import zalnenex.app.generated.resources.failed_to_create_new_org
import vet.inpulse.app.root.viewModels.DeviceSerialNumberNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

/**
 * openAsDialog decides what the back button does: close the hosting window when true, or pop the
 * navigator otherwise.
 */
class DeviceSerialNumberScreen(
    private val openAsDialog: Boolean = false,
) : Screen {
    override val key: ScreenKey
        get() = super.key

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen's lifetime, so recomposition
        // does not reset the typed values or validation state.
        val viewModel = rememberScreenModel { CreateNewOrgDeviceSerialNumberViewModel() }
        val windowController = LocalWindowController.current
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val deviceSerialNumber by viewModel.deviceSerialNumber.collectAsState()
        val organizationName by viewModel.organizationName.collectAsState()
        val serialNumberValidation by viewModel.serialNumberValidation.collectAsState()
        val organizationNameValidation by viewModel.organizationNameValidation.collectAsState()
        val isLoading by viewModel.isLoading.collectAsState()

        // A null message means no error is shown, so only the empty check produces an error text;
        // other invalid serials surface as the DeviceNotValid snackbar.
        val serialNumberError =
            if (serialNumberValidation.serialNumberIsEmpty)
                stringResource(Res.string.error_serial_required) else
                null

        val organizationNameError =
            if (organizationNameValidation.organizationNameIsEmpty)
                stringResource(Res.string.error_name_required)
            else null

        var openSerialNumberHelpDialog by remember { mutableStateOf(false) }

        // Keyed on the view model, the collector starts once and is cancelled when the screen
        // leaves composition, so notifications are not collected twice.
        LaunchedEffect(viewModel) {
            deviceSerialNumberEffect(viewModel, snackbarSender)
        }

        // In dialog mode a null window controller makes the button do nothing, since the safe call
        // skips close.
        val onClose: () -> Unit = {
            if (openAsDialog) windowController?.close() else navigator.pop()
        }

        // The top bar is configured on every composition, so its title and back action always
        // match this screen while it is shown.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.create_org),
            navigationIcon = {
                IconButton(onClick = onClose) {
                    ComposableSingletonsDeviceSerialNumberScreen.backIconLambda()
                }
            },
        )


        // AnimatedContent animates between the two isLoading states, switching between progress
        // and spacer content.
        AnimatedContent(
            targetState = isLoading,
            content = ComposableSingletonsDeviceSerialNumberScreen.progressOrSpacerLambda,
        )

        DeviceSerialNumberView(
            modifier = Modifier.fillMaxWidth(),

            deviceSerialNumber = deviceSerialNumber,
            organizationName = organizationName,
            serialNumberErrorMessage = serialNumberError,
            organizationNameError = organizationNameError,

            onDeviceSerialChanged = viewModel::updateDeviceSerialNumber,
            onOrganizationNameChanged = viewModel::updateOrganizationName,

            onHowToFindSerialNumberRequest = {
                openSerialNumberHelpDialog = true
            },

            onConfirmRequest = {
                viewModel.registerBasicInfo {
                    // The value given to the success callback is passed on to the next screen, and
                    // push keeps this screen on the stack so back returns to the filled form.
                    navigator.push(
                        LinkOrgWithTelemedicineScreen(
                            it,
                        )
                    )
                }
            },
        )

        // Serial number help dialog
        if (openSerialNumberHelpDialog) {
            Column {
                // The dialog stays shown until dismissed, which clears the flag and removes it on
                // the next recomposition.
                Dialog(
                    onDismissRequest = {
                        openSerialNumberHelpDialog = false
                    },
                ) {
                    ComposableSingletonsDeviceSerialNumberScreen.deviceImageLambda()
                }
            }
        }
    }
}

/**
 * Used as an expression, the when must cover every notification case, so adding one requires a
 * message resource here; getString suspends to load the text.
 */
internal suspend fun DeviceSerialNumberNotification.getMessage(): String {
    return getString(
        when (this) {
            DeviceSerialNumberNotification.FailedToClearToken -> Res.string.failed_to_create_new_org
            DeviceSerialNumberNotification.DeviceNotValid -> Res.string.error_device_not_valid
        },
    )
}

/**
 * Shows each notification of the view model as a snackbar, in order, until cancelled.
 */
private suspend fun deviceSerialNumberEffect(
    viewModel: CreateNewOrgDeviceSerialNumberViewModel,
    snackbarSender: AppSnackbarSender,
) {
    // The snackbar level comes from the notification itself, and each message is resolved before
    // it is sent.
    viewModel.notifications.collect { notification ->
        snackbarSender.send(
            AppNotificationContent(
                AppSnackbarVisuals(
                    message = notification.getMessage(),
                    level = notification.level,
                ),
            ),
        )
    }
}
