/*
 * Renders the body of the telemedicine-centers list by branching on the list status from a
 * FilteredListAdapter. On success it shows the centers, and tapping one pushes a
 * TelemedicineCardiologistListScreen for that center onto the navigator. Empty and error states
 * show a message whose retry button calls refresh on the view model's adapter. Loading and
 * uninitialized states show a loading view, so the screen moves from loading to a result as the
 * status changes.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.navigator.Navigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.no_telemedicine_centers_found

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.root.viewModels.telemedControl.MyTelemedicineCentersListViewModel
import vet.inpulse.app.root.views.telemedControl.MyTelemedicineCentersListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

internal class MyTelemedicineCentersListScreenContent4(
  private val navigator: Navigator,
  private val scope: CoroutineScope,
  private val viewModel: MyTelemedicineCentersListViewModel,
) {

  @Composable
  fun invoke(
    animatedContentScope: AnimatedContentScope,
    status: FilteredListAdapter.ListStatus<IncloudTelemedicineCenterDTO, Unit, Unit, Unit>,
  ) {
    when (status) {
      is FilteredListAdapter.ListStatus.Success<IncloudTelemedicineCenterDTO, Unit, Unit, Unit> -> {
        // The click handler is remembered with navigator and scope as keys, so recomposition
        // reuses the same lambda until one of them changes.
        MyTelemedicineCentersListView(
          modifier = Modifier.fillMaxSize(),
          itemList = status.itemList,
          onTelemedicineCenterClick = remember(navigator, scope) {
            { telemedicineCenterDTO ->
              navigator
                .push(
                  TelemedicineCardiologistListScreen(telemedicineCenterDTO)
                )
            }
          },
        )
      }

      is FilteredListAdapter.ListStatus.Empty -> {
        // The adapter is read from the view model at composition time, and the retry lambda is
        // remembered against that instance, so a new adapter gets a new lambda.
        val adapter = viewModel.adapter
        SimpleMessageView(
          modifier = Modifier.fillMaxWidth(),
          message = stringResource(Res.string.no_telemedicine_centers_found),
          onRetryClick = remember(adapter) {
            { adapter.refresh() }
          },
        )
      }

      is FilteredListAdapter.ListStatus.Error -> {
        val adapter = viewModel.adapter
        // The message is the localized error label, a colon, then the exception message; if that
        // message is null, string interpolation prints the text null.
        SimpleMessageView(
          modifier = Modifier.fillMaxWidth(),
          message = "${stringResource(Res.string.error)}: ${(status as FilteredListAdapter.ListStatus.Error).e.message}",
          onRetryClick = remember(adapter) {
            { adapter.refresh() }
          },
        )
      }

      is FilteredListAdapter.ListStatus.Loading,
      FilteredListAdapter.ListStatus.UnInitialized,
      -> {
        // Loading and UnInitialized share one branch, so a list that has not started fetching
        // looks the same as one that is fetching.
        SimpleLoadingView(Modifier.fillMaxWidth())
      }
    }
  }
}
