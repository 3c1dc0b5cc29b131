/*
 * Shows the user's telemedicine centers. On first composition it asks the view model's adapter to
 * load, then collects the adapter's list status as Compose state and cross-fades between the
 * loading, error, empty and success views. The top bar gets a localized title and a close button
 * that closes the whole window. Picking a center goes through openCardioList, which replaces any
 * open details screen rather than stacking another. The retry buttons call the same loadData as
 * the initial load.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.my_telemedicine_center
import kotlinx.coroutines.CoroutineScope
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.root.viewModels.telemedControl.MyTelemedicineCentersListViewModel
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.no_telemedicine_centers_found
import zalnenex.app.generated.resources.try_again
import zalnenex.app.generated.resources.x_close
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.app.root.views.telemedControl.MyTelemedicineCentersListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

@OptIn(ExperimentalUuidApi::class)
internal class MyTelemedicineCentersListScreen :
    Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions, so the
        // loaded list is not refetched on every frame.
        val viewModel = rememberScreenModel {
            MyTelemedicineCentersListViewModel()
        }
        // currentOrThrow requires this screen to be composed under a window controller provider
        // and a Navigator; without them composition throws.
        val windowController = LocalWindowController.currentOrThrow
        val navigator = LocalNavigator.currentOrThrow
        // Any push that openCardioList defers runs in this scope. It is cancelled when Content
        // leaves composition, so a pending push is dropped.
        val scope = rememberCoroutineScope()

        val listStatus by viewModel.listStatus.collectAsState()

        // The Unit key runs this load once each time the screen enters composition, not on
        // recomposition.
        LaunchedEffect(Unit) {
            viewModel.adapter.loadData()
        }

        // The top bar is configured on every recomposition, so the title and close action follow
        // this screen while it is shown.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.my_telemedicine_center),
            actions = {
                IconButton(
                    onClick = { windowController.close() }
                ) {
                    Icon(painter = painterResource(Res.drawable.x_close), contentDescription = null)
                }
            }
        )

        // A new status value starts a fade. The lambda's listStatus shadows the outer one and is
        // the state being drawn, which differs from the current value while a transition runs.
        AnimatedContent(
            targetState = listStatus,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            content = { listStatus ->
                centersListContent(navigator, scope, viewModel, listStatus)
            }
        )
    }
}

/**
 * Opens a TelemedicineCenterDetailsScreen for the given center id and name through the navigator,
 * deferring the push via the given scope.
 */
@OptIn(ExperimentalUuidApi::class)
private fun openCardioList(
    navigator: Navigator,
    scope: CoroutineScope,
    centerId: Uuid,
    centerName: String
) {
    // Replace an already open details screen instead of stacking a second one
    if (navigator.lastItemOrNull is TelemedicineCenterDetailsScreen) navigator.pop()

    // Push after the pop has been applied on the next frame
    scope.onNextFrame {
        // The new screen is built inside the deferred block from the captured id and name. Two
        // quick clicks can each schedule their own push.
        navigator.push(TelemedicineCenterDetailsScreen(centerId, centerName))
    }
}

/**
 * One state of the centers list: the centers once loaded, a message with a retry button when the
 * list is empty or failed, and a spinner while loading.
 */
@OptIn(ExperimentalUuidApi::class)
@Composable
private fun AnimatedContentScope.centersListContent(
    navigator: Navigator,
    scope: CoroutineScope,
    viewModel: MyTelemedicineCentersListViewModel,
    status: FilteredListAdapter.ListStatus<IncloudTelemedicineCenterDTO, Unit, Unit, Unit>,
) {
    // The when covers every ListStatus case. UnInitialized is matched by equality rather than by
    // type and shows the same spinner as Loading.
    when (status) {
        is FilteredListAdapter.ListStatus.Success -> {
            // Only Success carries itemList. Each click hands its center's id and name to
            // openCardioList.
            MyTelemedicineCentersListView(
                modifier = Modifier.fillMaxSize(),
                telemedicineGroups = status.itemList,
                onClick = { centerId, centerName -> openCardioList(navigator, scope, centerId, centerName) },
            )
        }

        // Empty offers a retry as well, since an empty result may be temporary.
        is FilteredListAdapter.ListStatus.Empty -> SimpleMessageView(
            modifier = Modifier.fillMaxWidth(),
            message = stringResource(Res.string.no_telemedicine_centers_found),
            confirmButtonMessage = stringResource(Res.string.try_again),
            confirmButtonAction = { viewModel.adapter.loadData() },
        )

        is FilteredListAdapter.ListStatus.Error -> SimpleMessageView(
            modifier = Modifier.fillMaxWidth(),
            message = "${stringResource(Res.string.error)}: ${status.e.message}",
            confirmButtonMessage = stringResource(Res.string.try_again),
            confirmButtonAction = { viewModel.adapter.loadData() },
        )

        is FilteredListAdapter.ListStatus.Loading,
        FilteredListAdapter.ListStatus.UnInitialized,
            -> SimpleLoadingView(Modifier.fillMaxWidth())
    }
}
