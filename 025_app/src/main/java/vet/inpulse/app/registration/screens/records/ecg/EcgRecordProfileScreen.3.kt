package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Launch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.in_acquisition_text
import io.github.alexzhirkevich.compottie.Compottie
import io.github.alexzhirkevich.compottie.JsonString
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.registration.views.records.component.iconSize
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.Veterinarian

/**
 * Screen for one ECG record, identified by key. As a data class, two instances with the same key
 * compare equal.
 */
data class EcgRecordProfileScreen(
    private val key: String
) : RecordProfileScreen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val windowManager: WindowManager = koinInject()
        // Passed on as State rather than a value, so a click reads the window list current at that
        // moment.
        val windows = windowManager.windows.collectAsState()

        val viewModel = koinViewModel<EcgRecordProfileViewModel> {
            // The key and the window manager go to the view model's factory, which runs only when
            // the view model is first created, not on each recomposition.
            parametersOf(key, windowManager)
        }
        val state = viewModel.state.collectAsStateWithLifecycle()

        // derivedStateOf makes readers of each selection recompose only when that field changes,
        // not on every state emission.
        val selectedResponsible: Veterinarian? by remember { derivedStateOf { state.value.responsible } }
        val selectedRequester: Veterinarian? by remember { derivedStateOf { state.value.requester } }
        val selectedEstablishment: Establishment? by remember { derivedStateOf { state.value.establishment } }

        val recordingLottieData: LottieComposition? by rememberLottieComposition {
            // The animation file is read and parsed asynchronously, so recordingLottieData stays
            // null until loading finishes.
            LottieCompositionSpec.JsonString(Res.readBytes("files/recording.json").decodeToString())
        }
        // The recording indicator loops for as long as this screen is in composition.
        val recordingLottieProgress = animateLottieCompositionAsState(recordingLottieData, isPlaying = true, iterations = Compottie.IterateForever)

        EcgRecordProfileContent(
            state = state,
            acquisition = {
                Row(
                    modifier = Modifier.clip(MaterialTheme.shapes.medium).clickable {
                        // The screen itself is passed along with the window manager and the
                        // current windows.
                        openWindowManager(windowManager, windows, this)
                    },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Copies the delegated value into a local so the painter gets a single read.
                    val composition = recordingLottieData

                    Image(
                        painter = rememberLottiePainter(
                            composition = composition,
                            progress = { recordingLottieProgress.value }
                        ),
                        contentDescription = null,
                        modifier = Modifier.padding(start = 4.dp).size(iconSize)
                    )

                    Text(
                        text = stringResource(Res.string.in_acquisition_text),
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.labelMedium
                    )

                    Icon(
                        Icons.AutoMirrored.Filled.Launch,
                        contentDescription = null,
                        modifier = Modifier.padding(end = 4.dp).size(iconSize)
                    )
                }
            },

            // REGISTRATION
            selectedResponsible = selectedResponsible,
            selectedRequester = selectedRequester,
            selectedEstablishment = selectedEstablishment,

            openResponsibleList = {
                val selected = selectedResponsible
                navigator.push(
                    VeterinarianListScreen(
                        selected?.id,
                        VeterinarianReceiver(
                            key = viewModel.id,
                            type = VeterinarianType.RESPONSIBLE
                        )
                    )
                )
            },
            openRequesterList = {
                val selected = selectedRequester
                navigator.push(
                    VeterinarianListScreen(
                        selected?.id,
                        VeterinarianReceiver(
                            key = viewModel.id,
                            type = VeterinarianType.REQUESTOR
                        )
                    )
                )
            },
            openEstablishmentList = {
                val selected = selectedEstablishment
                navigator.push(
                    EstablishmentListScreen(
                        selected?.id,
                        viewModel.id
                    )
                )
            },
        )
    }
}
