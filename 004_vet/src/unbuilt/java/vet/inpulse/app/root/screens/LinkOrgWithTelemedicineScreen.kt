/*
 * Shows the step where an organization chooses its telemedicine link. The chosen option is kept as
 * local Compose state, while the view model holds the typed central ID and performs the save. The
 * advance button hands the choice to the view model, whose callback receives the saved org ID and
 * picks the next destination. Closing, and advancing with any choice other than INPULSE, end the
 * same way: the window closes when the back stack holds a DeviceSerialNumberScreen, otherwise the
 * stack pops back to the telemedicine detail screen.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.step_link_telemedicine
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters.OrgTelemedicineDetailScreen
import vet.inpulse.app.root.viewModels.LinkOrgWithTelemedicineViewModel
import vet.inpulse.app.root.views.createNewOrg.LinkOrgWithTelemedicineView
import vet.inpulse.app.root.views.createNewOrg.TelemedicineChoice
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState

internal class LinkOrgWithTelemedicineScreen(
    private val orgId: Uuid
) : Screen {
    @Composable
    override fun Content() {
        // The lambda runs only when the model is first created for this screen, so orgId is
        // captured once.
        val linkOrgVm = rememberScreenModel { LinkOrgWithTelemedicineViewModel(orgId) }
        val snackbarSender = LocalSnackbarSender.current
        val navigator = LocalNavigator.currentOrThrow
        val windowController = LocalWindowController.currentOrThrow

        // Only this composition holds the selection, so it is passed to onAdvance explicitly.
        var selectedChoice by remember { mutableStateOf(TelemedicineChoice.INPULSE) }
        val otherCentralId by linkOrgVm.otherCentralId.collectAsState()

        // Keyed on the view model, so the effect collector starts once and restarts only for a
        // different model instance.
        LaunchedEffect(linkOrgVm) {
            linkOrgVm.effect(snackbarSender)
        }

        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.step_link_telemedicine),
            navigationContent = {
                dashboard(navigator)
            },
        )

        LinkOrgWithTelemedicineView(
            selectedChoice = selectedChoice,
            otherCentralId = otherCentralId,
            onOtherCentralIdChange = linkOrgVm::onOtherCentralIdChange,
            onSelectChoice = { selectedChoice = it },
            onAdvanceClick = {
                linkOrgVm.onAdvance(selectedChoice) { savedOrgId ->
                    if (selectedChoice == TelemedicineChoice.INPULSE) {
                        // Billing opens for the org ID the save reports, not the constructor's
                        // orgId.
                        navigator.push(OrgBillingInfosScreen(savedOrgId))
                    } else {
                        // A DeviceSerialNumberScreen anywhere in the back stack marks the new-org
                        // flow, so the whole window is closed instead of popping.
                        val isCreateNewOrgFlow = navigator.items.any { it is DeviceSerialNumberScreen }
                        if (isCreateNewOrgFlow) {
                            windowController.close()
                        } else {
                            navigator.popUntil { it is OrgTelemedicineDetailScreen }
                        }
                    }
                }
            },
            onClose = {
                val isCreateNewOrgFlow = navigator.items.any { it is DeviceSerialNumberScreen }
                if (isCreateNewOrgFlow) {
                    windowController.close()
                } else {
                    navigator.popUntil { it is OrgTelemedicineDetailScreen }
                }
            },
        )
    }
}
