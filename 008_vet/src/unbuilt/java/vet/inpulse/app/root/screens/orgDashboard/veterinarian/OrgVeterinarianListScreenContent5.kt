/*
 * Renders the organization's veterinarian list according to the current status of the view model's
 * filtered list adapter. The holder class keeps the navigator, coroutine scope, screen and admin
 * flag so the composable body can pass them on. Loading and uninitialized states show a full-width
 * loading view. Error and empty states show a message whose action calls the adapter's loadData
 * again. Success hands the items to the list view, whose invite and details callbacks go through
 * OrgVeterinarianListScreen's navigation helpers with the held navigator, scope and screen.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.no_veterinarians_found

import org.jetbrains.compose.resources.stringResource

import kotlinx.coroutines.CoroutineScope

import vet.inpulse.app.root.viewModels.orgDashboard.OrgVeterinarianListViewModel
import vet.inpulse.app.root.views.orgDashboard.vet.OrgVeterinarianListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.client.apis.incloud.IncloudOrganizationUserDTO

/**
 * isAdmin is held as State, so reading its value inside the composable makes the list recompose
 * when the flag changes.
 */
private class OrgVeterinarianListScreenContent5(
    val navigator: Navigator,
    val scope: CoroutineScope,
    val screen: OrgVeterinarianListScreen,
    val viewModel: OrgVeterinarianListViewModel,
    val isAdmin: State<Boolean>
) {
    /**
     * Declared as an extension on AnimatedContentScope, so it can only be called where such a
     * scope is the receiver, such as inside an AnimatedContent content lambda.
     */
    @Composable
    fun AnimatedContentScope.invoke(
        status: FilteredListAdapter.ListStatus<IncloudOrganizationUserDTO, Unit, Unit, Unit>
    ) {
        // The error text joins the localized error label, a colon and the exception message, so
        // label Error with message timeout gives Error: timeout.
        when (status) {
            is FilteredListAdapter.ListStatus.Loading -> SimpleLoadingView(modifier = Modifier.fillMaxWidth())
            // Uninitialized is shown exactly like Loading, so there is no separate placeholder for
            // this state.
            FilteredListAdapter.ListStatus.UnInitialized -> SimpleLoadingView(
                modifier = Modifier.fillMaxWidth(),
            )

            is FilteredListAdapter.ListStatus.Error -> SimpleMessageView(
                modifier = Modifier.fillMaxWidth(),
                messageText = stringResource(Res.string.error) + ": ${status.e.message}",
                onTryAgainAction = {
                    viewModel.adapter.loadData()
                },
            )

            is FilteredListAdapter.ListStatus.Empty -> SimpleMessageView(
                modifier = Modifier.fillMaxWidth(),
                messageText = stringResource(Res.string.no_veterinarians_found),
                onTryAgainAction = {
                    viewModel.adapter.loadData()
                },
            )

            is FilteredListAdapter.ListStatus.Success -> OrgVeterinarianListView(
                modifier = Modifier.fillMaxSize().padding(vertical = 0.dp, horizontal = 16.dp),
                isAdmin = isAdmin.value,
                items = status.itemList,
                onInviteButtonClick = {
                    OrgVeterinarianListScreen.openInviteScreen(navigator, scope, screen)
                },
                onVetDetailsClick = { vetId ->
                    OrgVeterinarianListScreen.openVetDetails(navigator, scope, screen, vetId)
                }
            )
        }
    }
}
