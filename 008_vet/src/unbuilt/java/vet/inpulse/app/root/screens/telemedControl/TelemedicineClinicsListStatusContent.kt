/*
 * Picks what the telemedicine clinics screen shows for each state of the filtered-list adapter. A
 * successful load shows the clinic list. An empty result or an error shows a message with a reload
 * button, and loading or uninitialized states show a spinner. The class implements a composable
 * function type with an AnimatedContentScope receiver, matching the content lambda that
 * animated-content hosts take.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.no_clinic_found

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineClinicsListViewModel
import vet.inpulse.app.root.views.telemedControl.TelemedicineClinicsListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.client.apis.incloud.OrganizationFromTelemedicineCenterDTO

/**
 * The view model is used only by the reload buttons, which call loadData on its adapter.
 */
class TelemedicineClinicsListStatusContent(private val viewModel: TelemedicineClinicsListViewModel) : @Composable
AnimatedContentScope.(FilteredListAdapter.ListStatus<OrganizationFromTelemedicineCenterDTO, Unit, Unit, Unit>) -> Unit {
  // The extension receiver of the function type arrives as the first parameter, and this method
  // never reads it.
  @Composable
  override fun invoke(
    animatedContentScope: AnimatedContentScope,
    status: FilteredListAdapter.ListStatus<OrganizationFromTelemedicineCenterDTO, Unit, Unit, Unit>
  ) {
    // Loading and UnInitialized share one branch. The error message joins the localized label with
    // the exception message, and a null message prints as "null".
    when (status) {
      is FilteredListAdapter.ListStatus.Success -> TelemedicineClinicsListView(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        status.itemList
      )

      is FilteredListAdapter.ListStatus.Empty -> SimpleMessageView(
        Modifier.fillMaxWidth(),
        stringResource(Res.string.no_clinic_found),
        onReloadPressed = { viewModel.adapter.loadData() },
      )

      is FilteredListAdapter.ListStatus.Error -> SimpleMessageView(
        Modifier.fillMaxWidth(),
        "${stringResource(Res.string.error)}: ${status.e.message}",
        onReloadPressed = { viewModel.adapter.loadData() },
      )

      is FilteredListAdapter.ListStatus.Loading, is FilteredListAdapter.ListStatus.UnInitialized -> SimpleLoadingView(
        Modifier.fillMaxWidth()
      )
    }
  }
}
