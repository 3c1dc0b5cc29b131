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
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.window.WindowController

class LinkOrgWithTelemedicineScreen(
    private val orgId: Uuid,
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions, created
        // with the orgId passed to the screen.
        val viewModel: LinkOrgWithTelemedicineViewModel = rememberScreenModel { LinkOrgWithTelemedicineViewModel(orgId) }
        val snackbarSender = LocalSnackbarSender.current
        val navigator = LocalNavigator.currentOrThrow
        val windowController = LocalWindowController.currentOrThrow

        val referenceCode by viewModel.referenceCode.collectAsState()
        val isLoading by viewModel.isLoading.collectAsState()

        // Keyed on the view model, so event collection starts once per model and is cancelled when
        // the screen leaves composition; snackbar messages go through the sender it is given.
        LaunchedEffect(viewModel) {
            viewModel.observeEvents(snackbarSender)
        }

        LocalTopBarState.currentOrThrow.properties(
            topToolbarTitle = stringResource(Res.string.step_link_telemedicine),
            navigation = {
                IconButton(onClick = navigator::pop) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "arrow-back")
                }
            },
        )

        // Next lets the view model choose between finishing and opening billing info with an id
        // and code; Finish always ends the flow directly.
        LinkOrgWithTelemedicineView(
            telemedicineCode = referenceCode,
            isTelemedicineCodeLoading = isLoading,
            onCopyClick = viewModel::copyCodeToClipboard,
            onNextClick = {
                viewModel.onAdvance(
                    onFinish = { navigateBackOrClose(navigator, windowController) },
                    onNavigateToBillingInfos = { id, code -> navigator.push(OrgBillingInfosScreen(id, code)) }
                )
            },
            onFinishClick = { navigateBackOrClose(navigator, windowController) },
        )
    }

    // In the create-new-org flow the whole window is closed instead of popping back.
    private fun navigateBackOrClose(
        navigator: Navigator,
        windowController: WindowController,
    ) {
        // The flow is recognised by a DeviceSerialNumberScreen anywhere in the back stack, not
        // only at the top, so any screen pushed after it still counts as create-new-org.
        val isCreateNewOrgFlow = navigator.items.any { it is DeviceSerialNumberScreen }
        if (isCreateNewOrgFlow) {
            windowController.close()
        } else {
            // Pops until an OrgTelemedicineDetailScreen is on top; that screen is expected to be
            // somewhere in the stack whenever this is not the create-new-org flow.
            navigator.popUntil { it is OrgTelemedicineDetailScreen }
        }
    }
}
