/*
 * Shows the clinics linked to one telemedicine center as a screen that loads its list on entry and
 * draws whichever list state the view model reports. Content builds the view model for the given
 * center id, starts the first load, sets the top bar's title and back button, then hands each
 * status to clinicsListContent. The first load and both retry buttons call the same adapter
 * loadData, so every reload follows one path.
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
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clinics_text
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineClinicsListViewModel
import vet.inpulse.app.shared.utils.LocalTopBarState
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.no_clinic_found
import zalnenex.app.generated.resources.try_again
import vet.inpulse.app.root.views.telemedControl.TelemedicineClinicsListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.client.apis.incloud.OrganizationFromTelemedicineCenterDTO

/**
 * centerId is passed only to the view model, which decides which center's clinics are listed.
 */
class TelemedicineClinicsListScreen(private val centerId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen, so recomposition reuses it
        // instead of building a new one and losing the loaded list.
        val viewModel = rememberScreenModel { TelemedicineClinicsListViewModel(centerId) }
        val navigator = LocalNavigator.currentOrThrow
        // Each new status recomposes Content and becomes the new target of AnimatedContent below.
        val listStatus by viewModel.listStatus.collectAsState()

        // Keyed on Unit, so the load starts once when Content enters composition and is not
        // repeated on recomposition.
        LaunchedEffect(Unit) { clinicsListEffect(viewModel) }
        // The title and back action are set again on every composition; currentOrThrow throws if
        // no top bar state is provided.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.clinics_text),
            navigationIcon = { IconButton({ navigator.pop() }) { backIcon() } }
        )
        // Changing listStatus to an unequal value cross-fades the old state's content out and the
        // new one in.
        AnimatedContent(
            targetState = listStatus,
            transitionSpec = { fadeIn() togetherWith fadeOut() }
        ) { statuses -> clinicsListContent(viewModel, statuses) }
    }
}

/**
 * Loads the clinics list once the screen is shown.
 */
private fun clinicsListEffect(viewModel: TelemedicineClinicsListViewModel) {
    // The retry buttons in clinicsListContent make this same call.
    viewModel.adapter.loadData()
}

/**
 * Supplies the icon drawn inside the top bar's back button.
 */
@Composable
private fun backIcon() = ComposableSingletonsTelemedicineClinicsListScreen.`lambda-1`()

/**
 * One state of the clinics list; loading and not yet loaded share the spinner, and both message
 * states offer a reload.
 */
@Composable
private fun AnimatedContentScope.clinicsListContent(
    viewModel: TelemedicineClinicsListViewModel,
    status: FilteredListAdapter.ListStatus<OrganizationFromTelemedicineCenterDTO, Unit, Unit, Unit>
) {
    // For Error, a null exception message is interpolated as the text "null", giving a message
    // such as "Error: null".
    when (status) {
        is FilteredListAdapter.ListStatus.Success -> TelemedicineClinicsListView(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            status.itemList
        )

        is FilteredListAdapter.ListStatus.Empty -> SimpleMessageView(
            Modifier.fillMaxWidth(),
            stringResource(Res.string.no_clinic_found),
            confirmButtonMessage = stringResource(Res.string.try_again),
            confirmButtonAction = { viewModel.adapter.loadData() },
        )

        is FilteredListAdapter.ListStatus.Error -> SimpleMessageView(
            Modifier.fillMaxWidth(),
            "${stringResource(Res.string.error)}: ${status.e.message}",
            confirmButtonMessage = stringResource(Res.string.try_again),
            confirmButtonAction = { viewModel.adapter.loadData() },
        )

        is FilteredListAdapter.ListStatus.Loading,
        FilteredListAdapter.ListStatus.UnInitialized -> SimpleLoadingView(Modifier.fillMaxWidth())
    }
}
