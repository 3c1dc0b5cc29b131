/*
 * Shows the veterinarians of one organization and opens their detail and invite screens. The
 * screen model is built from orgId; its listStatus and isAdmin flows drive the view, and its
 * notifications feed the snackbar. A load starts when the screen is first composed, and the error
 * and empty states offer a retry that calls the same adapter loadData. Both navigation helpers pop
 * an invite or edit screen left on top, then push the new one through onNextFrame, so at most one
 * of them sits above this list.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.veterinarian_text
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.orgDashboard.OrgVeterinarianListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter.ListStatus
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.root.views.orgDashboard.vet.OrgVeterinarianListView
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.no_veterinarians_found
import zalnenex.app.generated.resources.try_again

/**
 * orgId is handed to the screen model and to every screen pushed from here, so all of them work on
 * the same organization.
 */
class OrgVeterinarianListScreen(val orgId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so the
        // factory lambda only builds it when none exists yet.
        val viewModel: OrgVeterinarianListViewModel = rememberScreenModel { OrgVeterinarianListViewModel(orgId) }
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val snackbarSender = LocalSnackbarSender.current


        // Each new listStatus value recomposes the screen and becomes the target state of the
        // AnimatedContent below.
        val listStatus by viewModel.listStatus.collectAsState()
        val isAdmin by viewModel.isAdmin.collectAsState()

        // Keyed on viewModel, so this collector starts once for this model and runs until the
        // screen leaves composition. Each notification becomes one snackbar.
        LaunchedEffect(viewModel) {
            viewModel.notifications.collect { notification ->
                snackbarSender.send(
                    AppNotificationContent(AppSnackbarVisuals(notification.getMessage(), level = notification.level))
                )
            }
        }

        // Keyed on Unit, so this runs once each time the screen enters composition. Later reloads
        // come only from the retry buttons.
        LaunchedEffect(Unit) { viewModel.adapter.loadData() }

        // Runs on every composition, so the shared top bar always shows this screen's title, and
        // its back arrow pops this screen.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.veterinarian_text),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.Outlined.ArrowBack, contentDescription = null)
                }
            }
        )

        // Content is drawn from the lambda's status, not from listStatus, so during the fade the
        // outgoing content keeps showing its own state.
        AnimatedContent(
            targetState = listStatus,
            transitionSpec = { fadeIn() togetherWith fadeOut() }) { status ->

            // UnInitialized and Loading share the spinner, so the first frame before any load
            // looks the same as an active load.
            when (status) {
                is ListStatus.Loading,
                ListStatus.UnInitialized -> SimpleLoadingView(modifier = Modifier.fillMaxWidth())

                is ListStatus.Error -> SimpleMessageView(
                    modifier = Modifier.fillMaxWidth(),
                    message = stringResource(Res.string.error) + ": ${status.e.message}",
                    confirmButtonMessage = stringResource(Res.string.try_again),
                    confirmButtonAction = { viewModel.adapter.loadData() },
                )

                is ListStatus.Empty -> SimpleMessageView(
                    modifier = Modifier.fillMaxWidth(),
                    message = stringResource(Res.string.no_veterinarians_found),
                    confirmButtonMessage = stringResource(Res.string.try_again),
                    confirmButtonAction = { viewModel.adapter.loadData() },
                )

                is ListStatus.Success -> OrgVeterinarianListView(
                    modifier = Modifier.fillMaxSize().padding(vertical = 0.dp, horizontal = 16.dp),
                    isAdmin = isAdmin,
                    items = status.itemList,
                    // Only admins open the invite screen; the view shows the add button to
                    // admins only.
                    onInviteButtonClick = { openInviteScreen(navigator, scope) },
                    onVetDetailsClick = { vetId -> openVetDetails(navigator, scope, vetId) }
                )
            }
        }
    }

    /**
     * Called from a row click in the success state, with the id of the tapped veterinarian.
     */
    private fun openVetDetails(navigator: Navigator, scope: CoroutineScope, vetId: Uuid) {

        // Opening details again while the edit screen is already on top replaces it, so repeated
        // taps never stack duplicate edit screens.
        if (navigator.lastItemOrNull is OrgEditUserInfoScreen ||
            navigator.lastItemOrNull is InviteVetToOrganizationScreen
        ) {
            // When the invite or edit screen is on top, it is popped first so the new edit screen
            // replaces it instead of stacking above it.
            navigator.pop()
        }
        // The push is scheduled through onNextFrame instead of running right after the pop. For
        // example, with a stack of list then invite, tapping a vet pops the invite screen and then
        // pushes the edit screen, leaving list then edit.
        scope.onNextFrame {
            navigator.push(OrgEditUserInfoScreen(orgId, vetId))
        }
    }

    private fun openInviteScreen(navigator: Navigator, scope: CoroutineScope) {
        // An invite screen already on top means a repeated tap, so nothing is pushed and no second
        // invite screen is stacked.
        if (navigator.lastItemOrNull is InviteVetToOrganizationScreen) return
        else if (navigator.lastItemOrNull is OrgEditUserInfoScreen) {
            // An edit screen left on top is removed, so a stack of list then edit becomes list
            // then invite rather than growing by one.
            navigator.pop()
        }
        // Deferred in the same way as in openVetDetails, so the push comes after any pop made
        // above.
        scope.onNextFrame {
            navigator.push(InviteVetToOrganizationScreen(orgId))
        }
    }
}
