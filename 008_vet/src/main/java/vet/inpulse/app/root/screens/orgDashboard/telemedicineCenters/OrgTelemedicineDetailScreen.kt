/*
 * Shows one organization's telemedicine centers and report emails, backed by a screen model built
 * from orgId. Content collects the model's state flows into Compose state, starts loading, passes
 * notifications to the snackbar through collectNotificationsEffect, and sets the top bar with a
 * back action. Actions from the detail view either call the model directly, push another screen,
 * or store the id of a center to unlink. A stored id opens a confirmation dialog, and the model's
 * unlink runs only when the user confirms. Notification values map to localized strings through
 * getMessage.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import org.jetbrains.compose.resources.getString
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.confirm_unlink_telemedicine_center_message
import zalnenex.app.generated.resources.error_email_not_valid
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.error_unlink_device_linked_to_telemedicine_center
import zalnenex.app.generated.resources.error_unlink_last_organization_comodato
import zalnenex.app.generated.resources.no_emails_found
import zalnenex.app.generated.resources.org_telemedicine_unlinked_successfully
import zalnenex.app.generated.resources.unlink
import vet.inpulse.app.root.viewModels.orgDashboard.OrgTelemedicineDetailNotification
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.telemedicine_center
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.screens.LinkOrgWithTelemedicineScreen
import vet.inpulse.app.root.viewModels.orgDashboard.OrgTelemedicineCenterDetailViewModel
import vet.inpulse.app.root.views.orgDashboard.telemed.OrgTelemedicineDetailView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.utils.LocalTopBarState

/**
 * Only orgId is held on the screen itself; loaded data lives in the screen model and the
 * pending-unlink id lives in remembered state.
 */
class OrgTelemedicineDetailScreen(val orgId: Uuid) : Screen {

  @Composable
  override fun Content() {
    // rememberScreenModel reuses the same model across recompositions, so the lambda, and with it
    // orgId, is read only when the model is first created.
    val viewModel = rememberScreenModel { OrgTelemedicineCenterDetailViewModel(orgId) }
    // currentOrThrow throws if no Voyager navigator is provided above this screen.
    val nav = cafe.adriel.voyager.navigator.LocalNavigator.currentOrThrow
    val scope = rememberCoroutineScope()

    val snackbarSender = LocalSnackbarSender.current
    val telemedicineCenters by viewModel.telemedicineCenters.collectAsState()
    val registeredEmails by viewModel.registeredEmails.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isAdmin by viewModel.isAdmin.collectAsState()
    // Holds the id of the center awaiting confirmation, and null means no dialog. Storing the id
    // itself, not a boolean, ties the later unlink to the exact center the user picked.
    var showConfirmUnlinkTelemedicineDialog by remember { mutableStateOf<Uuid?>(null) }

    // The Unit key runs loadData each time this content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
      viewModel.loadData()
    }

    // Keyed on the model instance, so collection restarts only if a different model is supplied,
    // and it is cancelled when the content leaves composition.
    LaunchedEffect(viewModel) {
      collectNotificationsEffect(viewModel, snackbarSender)
    }

    // The top bar is set from this screen's composition, and its back icon pops this screen off
    // the navigator.
    LocalTopBarState.currentOrThrow.properties(
      title = stringResource(Res.string.telemedicine_center),
      navigationIcon = {
        IconButton(onClick = { nav.pop() }) {
          Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
      }
    )

    // Editing controls depend on the admin flag alone. The unlink callback only records the id
    // here and never calls the model directly.
    OrgTelemedicineDetailView(
      modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 16.dp),
      canEdit = isAdmin,
      isLoading = isLoading,
      registeredEmails = registeredEmails,
      telemedicineCenters = telemedicineCenters,
      onUnlinkTelemedicineCenter = { id ->
        showConfirmUnlinkTelemedicineDialog = id
      },
      onOpenNotificationSettings = {
        scope.onNextFrame {
          // The push is wrapped in scope.onNextFrame instead of being called directly inside the
          // click handler. The pushed screen gets the same orgId.
          nav.push(OrgNotificationScreen(orgId = orgId))
        }
      },
      onLinkTelemedicineRequest = {
        scope.onNextFrame {
          // Same deferred navigation as the notification settings action, opening the linking flow
          // for this organization.
          nav.push(LinkOrgWithTelemedicineScreen(orgId = orgId))
        }
      },
      onRemoveEmailNotificationRequest = viewModel::removeReportEmail
    )

    // The dialog is composed only while an id is pending. Confirming calls
    // unlinkTelemedicineCenter and then clears the id, while dismissing from outside or through
    // cancel only clears it. For example, picking center A and then cancelling leaves A linked and
    // closes the dialog.
    showConfirmUnlinkTelemedicineDialog?.let { id ->
      Dialog(onDismissRequest = { showConfirmUnlinkTelemedicineDialog = null }) {
        ConfirmUnlinkTelemedicineDialog(
          onConfirm = {
            viewModel.unlinkTelemedicineCenter(id)
            showConfirmUnlinkTelemedicineDialog = null
          },
          onDismiss = {showConfirmUnlinkTelemedicineDialog = null},
        )
      }
    }
  }
}

// Resolves the localized snackbar text for a notification.
internal suspend fun OrgTelemedicineDetailNotification.getMessage(): String {
    // This when is used as an expression with no else branch, so the compiler requires every
    // notification case to be mapped here.
    return when (this) {
        OrgTelemedicineDetailNotification.OrganizationNotFound ->
            getString(Res.string.error_org_not_found)

        OrgTelemedicineDetailNotification.TelemedicineUnlinkedSuccessfully ->
            getString(Res.string.org_telemedicine_unlinked_successfully)

        OrgTelemedicineDetailNotification.LastOrganizationComodato ->
            getString(Res.string.error_unlink_last_organization_comodato)

        OrgTelemedicineDetailNotification.InvalidEmail ->
            getString(Res.string.error_email_not_valid)

        OrgTelemedicineDetailNotification.EmailNotFound ->
            getString(Res.string.no_emails_found)

        OrgTelemedicineDetailNotification.DeviceLinkedToTelemedicineCentral ->
            getString(Res.string.error_unlink_device_linked_to_telemedicine_center)
    }
}

/**
 * Confirmation card for unlinking a telemedicine center from the organization; the unlink button
 * stays rightmost.
 */
@Composable
private fun ConfirmUnlinkTelemedicineDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The Surface gives the dialog card its background and medium theme shape.
    Surface(shape = MaterialTheme.shapes.medium) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = stringResource(Res.string.confirm_unlink_telemedicine_center_message))
            // Arrangement.End packs the buttons to the right, with cancel first, an 8dp gap, and
            // unlink last.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) }
                Spacer(Modifier.width(8.dp))
                Button(onClick = onConfirm) { Text(stringResource(Res.string.unlink)) }
            }
        }
    }
}
