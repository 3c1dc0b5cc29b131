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

class TelemedicineClinicsListScreen(private val centerId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions, so the
        // list state survives them.
        val viewModel = rememberScreenModel { TelemedicineClinicsListViewModel(centerId) }
        // currentOrThrow throws if no navigator is provided, so this screen must be shown inside
        // one.
        val navigator = LocalNavigator.currentOrThrow
        val listStatus by viewModel.listStatus.collectAsState()

        // Keyed on Unit, so clinicsListEffect runs once when the screen enters composition and is
        // cancelled when it leaves; recomposition never restarts it.
        LaunchedEffect(Unit) { clinicsListEffect(viewModel) }
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.clinics_text),
            navIcon = { IconButton({ navigator.pop() }) { backIcon() } }
        )
        // Each new listStatus value cross-fades from the previous content instead of switching
        // abruptly.
        AnimatedContent(
            targetState = listStatus,
            transitionSpec = { fadeIn() togetherWith fadeOut() }
        ) { statuses -> clinicsListContent(viewModel, statuses) }
    }
}
