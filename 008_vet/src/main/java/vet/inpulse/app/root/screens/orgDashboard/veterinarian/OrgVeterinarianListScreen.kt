package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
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

class OrgVeterinarianListScreen(val orgId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // The view model is tied to this screen's lifetime and is created once for the given
        // orgId.
        val viewModel: OrgVeterinarianListViewModel = rememberScreenModel { OrgVeterinarianListViewModel(orgId) }
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val snackbarSender = LocalSnackbarSender.current


        val listStatus by viewModel.listStatus.collectAsState()
        val isAdmin by viewModel.isAdmin().collectAsState()

        // Keyed on the view model, so the collection restarts only if the view model instance
        // changes. Each invitation status emitted while the screen is shown becomes one snackbar
        // message.
        LaunchedEffect(viewModel) {
            viewModel.invitationStatusFlow.collect { status ->
                snackbarSender.sendToSnackBar(status.message)
            }
        }

        // The list is refreshed once when the screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { viewModel.refreshList() }

        // The top bar's title and back button are set from this screen on every composition. The
        // back button pops the navigator.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.veterinarian_text),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.Outlined.ArrowBack, contentDescription = null)
                }
            }
        )

        // todo check sort status
        AnimatedContent(
            targetState = listStatus,
            transitionSpec = { fadeIn() togetherWith fadeOut() }) { status ->

            when (status) {
                is ListStatus.Loading -> {
                    // todo loading UI
                }

                is ListStatus.Error -> {
                    // todo error UI
                }

                is ListStatus.Data -> {
                    val data = status.data

                    // The invite branch is taken only when the list holds no VetModel but does
                    // hold the VetFABBottomModel. An empty list falls through to the grid, which
                    // then shows no items.
                    if (data.filterIsInstance<VetModel>().isEmpty() and data.filterIsInstance<VetFABBottomModel>()
                            .isNotEmpty()
                    ) {
                        // todo invite vets Cta
                    } else {
                        LazyVerticalStaggeredGrid(
                            modifier = Modifier.fillMaxSize(),
                            columns = StaggeredGridCells.Fixed(2),
                            contentPadding = PaddingValues(8.dp, 8.dp, 8.dp, 80.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalItemSpacing = 8.dp
                        ) {
                            // Every item, the add button included, takes a single lane of the two
                            // fixed columns.
                            items(items = data,
                                span = { StaggeredGridItemSpan.SingleLane },
                                key = {
                                    when (it) {
                                        is VetFABBottomModel -> it::class.hashCode().toString()
                                        else -> it::class.simpleName!!
                                    }
                                },
                                contentType = { it::class },
                                itemContent = { item ->
                                    when (item) {
                                        is VetFABBottomModel -> {
                                            FloatingAddActionButton(
                                                modifier = Modifier
                                                    .padding(8.dp)
                                                    .fillMaxWidth()
                                                    .animateItem(),
                                                onClick = {
                                                    if (isAdmin) {
                                                        // Only admins open the invite screen from the add
                                                        // button. For other users the click does nothing.
                                                        openInviteScreen(navigator, scope)
                                                    } else {
                                                        // todo requeststoinvite
                                                    }
                                                }
                                            )
                                        }

                                        is VetModel -> {
                                            // Both tapping the card and its edit action open the
                                            // same details screen for item.vetId. Delete and
                                            // resend open the view model's dialog instead, each
                                            // with its own flag.
                                            InvitedVetDisplayCard(
                                                modifier = Modifier
                                                    .animateItem(),
                                                onClick = {
                                                    openVetDetails(navigator, scope, item.vetId)
                                                },
                                                fullname = item.fullname,
                                                imageUrl = item.imageUrl,
                                                onEdit = {
                                                    openVetDetails(navigator, scope, item.vetId)
                                                },
                                                isAdmin = isAdmin,
                                                onDelete = {
                                                    viewModel.openDialog(
                                                        item.fullname,
                                                        item.vetId,
                                                        isDelete = true
                                                    )
                                                },
                                                onResendInvitation = {
                                                    viewModel.openDialog(
                                                        item.fullname,
                                                        item.vetId,
                                                        isResendInvitation = true
                                                    )
                                                }
                                            )
                                        }
                                    }
                                })
                        }
                    }
                }


            }

        }

    }

    private fun openVetDetails(navigator: Navigator, scope: CoroutineScope, vetId: Uuid) {

        // Opening details again while the edit screen is already on top does nothing, so repeated
        // taps never stack duplicate edit screens.
        if (navigator.lastItemOrNull is OrgEditUserInfoScreen) return
        else if (navigator.lastItemOrNull is InviteVetToOrganizationScreen) {
            // When the invite screen is on top, it is popped first so the edit screen replaces it
            // instead of stacking above it.
            navigator.pop()
        }
        // The push waits for the next frame, so the pop above is applied before the new screen is
        // added.
        scope.onNextFrame {
            navigator.push(OrgEditUserInfoScreen(orgId, vetId))
        }
    }

    private fun openInviteScreen(navigator: Navigator, scope: CoroutineScope) {
        // Mirrors openVetDetails: the invite screen is pushed at most once, and an open edit
        // screen is popped before the invite screen goes on.
        if (navigator.lastItemOrNull is InviteVetToOrganizationScreen) return
        else if (navigator.lastItemOrNull is OrgEditUserInfoScreen) {
            navigator.pop()
        }
        // Deferred to the next frame so the pop and the push are not applied in the same frame.
        scope.onNextFrame {
            navigator.push(InviteVetToOrganizationScreen(orgId))
        }
    }
}
