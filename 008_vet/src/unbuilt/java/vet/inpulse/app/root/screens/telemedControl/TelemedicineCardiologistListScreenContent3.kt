/*
 * Chooses what to draw for each state of a filtered cardiologist list load, and is passed as the
 * composable lambda of an animated content block. A successful load shows the cardiologist list,
 * whose two callbacks hand the stored navigator, scope and screen to the navigation helpers. Empty
 * and error states show a message with a reload action that asks the view model's adapter to load
 * data again. Uninitialized and loading states share one loading view. Each callback is wrapped in
 * remember, keyed on what it captures, so the same lambda instance survives recomposition.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.no_cardiologists_found
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistListViewModel
import vet.inpulse.app.root.views.telemedControl.TelemedicineCardiologistListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.client.apis.incloud.IncloudCardiologistDTO

/**
 * Implements the composable extension function type directly, so an instance can stand in for that
 * lambda, with its dependencies held as constructor fields.
 */
internal class TelemedicineCardiologistListScreenContent3(
    private val navigator: Navigator,
    private val scope: CoroutineScope,
    private val screen: TelemedicineCardiologistListScreen,
    private val viewModel: TelemedicineCardiologistListViewModel,
) : @Composable AnimatedContentScope.(FilteredListAdapter.ListStatus<IncloudCardiologistDTO, Unit, Unit, Unit>) -> Unit {
    @Composable
    override fun invoke(contentScope: AnimatedContentScope, status: FilteredListAdapter.ListStatus<IncloudCardiologistDTO, Unit, Unit, Unit>) {
        when (status) {
            is FilteredListAdapter.ListStatus.Success -> {
                // The list rows come straight from the success status, without any further
                // filtering here.
                TelemedicineCardiologistListView(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    cardiologists = status.itemList,
                    onOpenNewCardiologist = remember(navigator, scope, screen) {
                        {
                            // The new-cardiologist callback forwards only the three captured
                            // values, while the details callback also passes the row's id and
                            // name.
                            contentOpenNewCardio(
                                navigator = navigator,
                                scope = scope,
                                screen = screen,
                            )
                        }
                    },
                    onOpenCardiologistDetails = remember(navigator, scope, screen) {
                        { cardiologistId: Uuid, cardiologistName: String ->
                            contentOpenCardioDetails(
                                navigator = navigator,
                                scope = scope,
                                screen = screen,
                                cardiologistId = cardiologistId,
                                cardiologistName = cardiologistName,
                            )
                        }
                    },
                )
            }

            is FilteredListAdapter.ListStatus.Empty -> {
                // The remember is keyed on the view model alone, because the reload lambda
                // captures only it.
                SimpleMessageView(
                    modifier = Modifier.fillMaxWidth(),
                    message = stringResource(Res.string.no_cardiologists_found),
                    onReload = remember(viewModel) { { viewModel.adapter.loadData() } },
                )
            }

            is FilteredListAdapter.ListStatus.Error -> {
                // The text is the localized error label, then ": ", then the exception message,
                // for example "Error: timeout", and a null message appears as the word null.
                SimpleMessageView(
                    modifier = Modifier.fillMaxWidth(),
                    message = stringResource(Res.string.error) + ": ${status.e.message}",
                    onReload = remember(viewModel) { { viewModel.adapter.loadData() } },
                )
            }

            // Both states without data yet fall through to the same loading view.
            FilteredListAdapter.ListStatus.UnInitialized,
            is FilteredListAdapter.ListStatus.Loading,
                -> SimpleLoadingView(modifier = Modifier.fillMaxWidth())
        }
    }
}
