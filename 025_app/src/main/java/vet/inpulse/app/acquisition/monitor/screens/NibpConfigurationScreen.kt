/*
 * Shows the NIBP mode settings for one record as a Voyager screen, with a view model scoped to
 * this screen, the shared top bar set to a title and back button, and the view fed the current
 * mode plus a save callback.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.nibp_mode_settings
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.monitor.viewModels.NibpConfigurationViewModel
import vet.inpulse.app.acquisition.monitor.views.NibpConfigurationView
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.utils.LocalTopBarState

class NibpConfigurationScreen(val record: RecordRef) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions, so
        // record is read only when it is first created.
        val viewModel = rememberScreenModel { NibpConfigurationViewModel(record) }
        // currentOrThrow throws unless the screen is hosted inside a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // Each new value of nibpMode recomposes the view below.
        val nibpMode by viewModel.nibpMode.collectAsState()
        
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.nibp_mode_settings),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                }
            }
        )
        
        // The view displays only the collected nibpMode, so a saved mode appears once the view
        // model's flow emits it.
        NibpConfigurationView(
            mode = nibpMode,
            onSaveChanges = { newMode -> viewModel.changeNibpMode(newMode) }
        )
    }
}
