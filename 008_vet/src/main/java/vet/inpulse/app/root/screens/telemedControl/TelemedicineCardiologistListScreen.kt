/*
 * Shows the cardiologists of one telemedicine center, switching between loading, error, empty and
 * list views according to the list status from the view model. On entering composition it starts
 * one load through the view model's adapter, and the error and empty views retry by calling the
 * same load. Opening a cardiologist or asking to add one goes through openCardioDetails or
 * openNewCardio. Each first pops a screen of the same kind if it is on top of the stack, then
 * pushes the new one inside onNextFrame, so the same kind of screen is not stacked twice in a row.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologists
import zalnenex.app.generated.resources.x_close

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.no_cardiologists_found
import zalnenex.app.generated.resources.try_again
import vet.inpulse.app.root.views.telemedControl.TelemedicineCardiologistListView
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView

/**
 * centerId goes to the view model and to every screen opened from here, so all of them work on one
 * center.
 */
class TelemedicineCardiologistListScreen(private val centerId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps the same view model for this screen's lifetime, so
        // recompositions neither recreate it nor drop the loaded list.
        val viewModel = rememberScreenModel { TelemedicineCardiologistListViewModel(centerId) }
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        // Collected without an initial value, so listStatus must be a StateFlow; each new status
        // recomposes the AnimatedContent below.
        val listStatus by viewModel.listStatus.collectAsState()

        // Keyed on Unit, the load runs once when the screen enters composition, not on every
        // recomposition; later loads come only from the retry buttons.
        LaunchedEffect(Unit) { viewModel.adapter.loadData() }

        // Set on each composition; the close icon pops this screen off the navigator and has no
        // content description.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.cardiologists),
            navigationIcon = {
                IconButton(
                    onClick = {
                        navigator.pop()
                    },
                    content = {
                        Icon(
                            painter = painterResource(Res.drawable.x_close),
                            contentDescription = null,
                        )
                    },
                )
            },
        )

        // A transition animates whenever the status differs from the previous one, for example
        // from Loading to Success.
        AnimatedContent(listStatus) { status ->
            when (status) {
                is FilteredListAdapter.ListStatus.Error -> SimpleMessageView(
                    modifier = Modifier.fillMaxSize(),
                    message = stringResource(Res.string.error) + ": ${status.e.message}",
                    confirmButtonMessage = stringResource(Res.string.try_again),
                    confirmButtonAction = { viewModel.adapter.loadData() },
                )

                is FilteredListAdapter.ListStatus.Empty -> SimpleMessageView(
                    modifier = Modifier.fillMaxSize(),
                    message = stringResource(Res.string.no_cardiologists_found),
                    confirmButtonMessage = stringResource(Res.string.try_again),
                    confirmButtonAction = { viewModel.adapter.loadData() },
                )

                // UnInitialized covers the time before the first load reports a status and shows
                // the same loading view as Loading.
                FilteredListAdapter.ListStatus.UnInitialized,
                is FilteredListAdapter.ListStatus.Loading -> SimpleLoadingView(
                    modifier = Modifier.fillMaxSize(),
                )

                is FilteredListAdapter.ListStatus.Success -> {
                    // Both callbacks pass the navigator and the scope remembered above into the
                    // navigation helpers.
                    TelemedicineCardiologistListView(
                        modifier = Modifier.fillMaxSize(),
                        cardiologists = status.itemList,
                        onAddNewCardioRequest = { openNewCardio(navigator, scope) },
                        onEditUserRequest = { cardioId, cardioName ->
                            openCardioDetails(
                                navigator = navigator,
                                scope = scope,
                                cardioId = cardioId,
                                cardioName = cardioName,
                            )
                        },
                    )
                }
            }
        }
    }

    /**
     * cardioName travels to the detail screen together with the id.
     */
    private fun openCardioDetails(
        navigator: Navigator,
        scope: CoroutineScope,
        cardioId: Uuid,
        cardioName: String,
    ) {
        // lastItemOrNull is null on an empty stack; the is check then fails and nothing is popped.
        val lastItem = navigator.lastItemOrNull

        // Replace an already open detail screen instead of stacking another one
        if (lastItem is TelemedicineCardiologistDetailScreen) {
            navigator.pop()
        }

        // The push runs inside onNextFrame rather than right after pop. For example, with a detail
        // screen on top, tapping another cardiologist pops it, then pushes a detail screen for the
        // new id.
        scope.onNextFrame {
            navigator.push(TelemedicineCardiologistDetailScreen(centerId, cardioId, cardioName))
        }
    }

    /**
     * Works like openCardioDetails, but for the invite screen: it pops an invite screen already on
     * top, then pushes a fresh one for centerId on the next frame.
     */
    private fun openNewCardio(navigator: Navigator, scope: CoroutineScope) {
        val lastItem = navigator.lastItemOrNull

        if (lastItem is InviteCardiologistToTelemedicineScreen) {
            navigator.pop()
        }

        scope.onNextFrame {
            navigator.push(InviteCardiologistToTelemedicineScreen(centerId))
        }
    }
}
