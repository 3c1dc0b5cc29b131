package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.animation.AnimatedContentScope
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
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.in_acquisition_text
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.stringResource
import org.koin.core.component.KoinComponent
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.registration.views.records.component.iconSize
import vet.inpulse.app.shared.views.StreamDownloadProgressView
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.Veterinarian

class NibpRecordProfileScreen(
    private val key: String,
) : RecordProfileScreen, KoinComponent {

    // Row shown while acquiring; clicking it opens the capture windows.
    @Composable
    private fun RecordingRow(
        windows: State<*>,
        windowManager: WindowManager,
        recordingLottieProgress: LottieAnimationState,
        recordingLottieData: LottieCompositionResult,
    ) {
        // Clipping before clickable keeps the ripple and the touch area inside the rounded medium
        // shape.
        Row(
            modifier = Modifier
                .clip(MaterialTheme.shapes.medium)
                .clickable {
                    // Passing this screen lets the window manager tie the opened capture windows
                    // to the record shown here.
                    openWindows(windowManager, windows, this)
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val iconComposition = recordingComposition(recordingLottieData)
            // The progress lambda is remembered per animation state, so the painter reads the
            // current frame on each draw instead of getting a new lambda on every recomposition.
            val iconProgress = remember(recordingLottieProgress) { { recordingLottieProgress.value.toFloat() } }

            Image(
                painter = rememberLottiePainter(
                    composition = iconComposition,
                    progress = iconProgress,
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(iconSize)
            )
            Text(
                modifier = Modifier.padding(start = 8.dp),
                text = stringResource(Res.string.in_acquisition_text),
                style = MaterialTheme.typography.labelMedium
            )
            // The launch icon is decorative, so it has no content description. The row's text
            // already says that acquisition is running.
            Icon(
                imageVector = Icons.AutoMirrored.Default.Launch,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(iconSize)
            )
        }

    }

    private fun openEstablishmentList(
        navigator: Navigator,
        viewModel: NibpRecordProfileViewModel,
        selectedEstablishment: State<Establishment?>,
    ) {
        // A null id means no establishment is selected yet, so the list opens with nothing
        // preselected. The view model id tells the list which record receives the choice.
        navigator.push(
            EstablishmentListScreen(
                selectedEstablishment.value?.id,
                viewModel.id,
            )
        )
    }

    private fun openVeterinarianList(
        navigator: Navigator,
        viewModel: NibpRecordProfileViewModel,
        selectedResponsible: State<Veterinarian?>,
    ) {
        // The receiver pairs the record id with the RESPONSIBLE role, so the chosen veterinarian
        // fills only the responsible slot. A null id opens the list with nothing preselected.
        navigator.push(
            VeterinarianListScreen(
                selectedResponsible.value?.id,
                VeterinarianReceiver(viewModel.id, VeterinarianType.RESPONSIBLE)
            )
        )
    }

    @Composable
    private fun AnimatedContentScope.DownloadProgressContent(
        downloadProgress: State<SyncDownloadProgress?>,
        targetState: Boolean
    ) {
        // targetState is not read here. The view always shows the current download progress, and
        // downloadProgressOf maps the nullable sync progress for it.
        StreamDownloadProgressView(downloadProgressOf(downloadProgress))
    }

}
