package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarDuration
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

class OrgTelemedicineDetailScreen(val orgId: Uuid) : Screen {

  @Composable
  override fun Content() {
    // The screen model is scoped to this screen and is created once per orgId instance, so loaded
    // state survives recomposition.
    val viewModel = rememberScreenModel { OrgTelemedicineCenterDetailViewModel(orgId) }
    val nav = cafe.adriel.voyager.navigator.LocalNavigator.currentOrThrow
    val scope = rememberCoroutineScope()

    val snackbarSender = LocalSnackbarSender.current
    val telemedicineCenters by viewModel.telemedicineCenters.collectAsState()
    val registeredEmails by viewModel.registeredEmails.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isAdmin by viewModel.isAdmin.collectAsState()
    // Holds the id of the center awaiting unlink confirmation; null means no dialog.
    var showConfirmUnlinkTelemedicineDialog by remember { mutableStateOf<Uuid?>(null) }

    // Keyed on Unit, so both fetches run once when the screen first enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
      viewModel.fetchTelemedicineCenters()
      viewModel.fetchRegisteredEmails()
    }

    // Keyed on the view model, so alerts are collected for as long as this screen is composed.
    // Each alert is shown as a long snackbar; the action label it provides is not shown.
    LaunchedEffect(viewModel) {
      viewModel.alertMessage.collect { alert ->
        val (message, actionLabel) = alert.provide()
        snackbarSender.send(message, duration = SnackbarDuration.Long)
      }
    }

    LocalTopBarState.current.properties(
      title = stringResource(Res.string.telemedicine_center),
      onNavigationRequested = { nav.pop() }
    )

    OrgTelemedicineDetailView(
      modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 16.dp),
      isAdmin = isAdmin,
      isLoading = isLoading,
      registeredEmails = registeredEmails,
      telemedicineCenters = telemedicineCenters,
      onUnlinkTelemedicine = { id ->
        showConfirmUnlinkTelemedicineDialog = id
      },
      onOpenNotifications = {
        scope.onNextFrame {
          // Pushing is deferred to the next frame through onNextFrame rather than called directly
          // from the click handler.
          nav.push(OrgNotificationScreen(orgId = orgId))
        }
      },
      onOpenLinkTelemedicine = {
        scope.onNextFrame {
          nav.push(LinkOrgWithTelemedicineScreen(orgId = orgId))
        }
      },
      onAddVeterinarian = viewModel::registerVeterinarian
    )

    // The dialog is shown only while a center id is held; confirming unlinks that id. Both
    // confirming and dismissing clear it, so a later unlink request opens a fresh dialog.
    showConfirmUnlinkTelemedicineDialog?.let { id ->
      Dialog(onDismissRequest = { showConfirmUnlinkTelemedicineDialog = null }) {
        ConfirmUnlinkTelemedicineDialog(
          onConfirm = {
            viewModel.unlinkCenterFromOrg(id)
            showConfirmUnlinkTelemedicineDialog = null
          },
          onDismiss = {showConfirmUnlinkTelemedicineDialog = null},
        )
      }
    }
  }
}
