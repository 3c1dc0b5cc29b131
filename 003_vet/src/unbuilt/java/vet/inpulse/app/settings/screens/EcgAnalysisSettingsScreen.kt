/*
 * Shows a settings screen where the user picks the QT correction method used for ECG analysis. The
 * current choice is read from injected preferences as observed state and shown in a dropdown of
 * every algorithm entry, and a new pick is written back to the same preferences. On first
 * composition the screen also sets the shared top bar's title and a close button that either pops
 * navigation or closes the window.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.border
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_analysis
import zalnenex.app.generated.resources.qt_correction_method
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import kotlin.uuid.Uuid
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.analysis.qtc.QtcCalculatorAlgorithm
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.toAnnotatedString

/**
 * receiverId only chooses how the close button leaves the screen; the default null favours popping
 * back.
 */
class EcgAnalysisSettingsScreen(
    private val receiverId: Uuid? = null,
) : Screen {
    @Composable
    override fun Content() {
        val preferencesVM: AppPreferences = koinInject()

        // collectAsState without an initial value needs a StateFlow, so each preference change
        // recomposes the dropdown with the new selection.
        val qtcAlgorithm by preferencesVM.qtcAlgorithm.collectAsState()

        // currentOrThrow throws when no value is provided, so this screen must be shown inside
        // both a top bar provider and a Voyager navigator.
        val topBar = LocalTopBarState.currentOrThrow
        val navigator = LocalNavigator.currentOrThrow
        // This may be null, and then the close branch does nothing.
        val windowController = LocalWindowController.current

        // The string is resolved here because stringResource is composable and cannot be called
        // inside the effect.
        val title = stringResource(Res.string.ecg_analysis)

        // The constant key runs this once when the screen enters composition, not on every
        // recomposition.
        LaunchedEffect("title") {
            topBar.properties(
                title = title,
                pop = {
                    val pop: () -> Unit =
                        remember(this@EcgAnalysisSettingsScreen, navigator, windowController) {
                            {
                                // Without a receiver the screen pops back; otherwise the whole window is closed
                                if (receiverId == null && navigator.canPop) {
                                    // With a null receiverId on a root screen, canPop is false, so
                                    // the window is closed instead.
                                    navigator.pop()
                                } else windowController?.close()
                            }
                        }

                    IconButton(onClick = pop, content = { Close() })
                },
            )
        }

        SettingsSectionItemView(
            title = stringResource(Res.string.qt_correction_method).toAnnotatedString(),
            checked = false,
            icon = { Icon(Icons.Default.Settings, contentDescription = null) },
            subtitle = {},
        ) {
            // The weight modifier works only because the trailing slot runs in a row or column
            // scope.
            GenericListDropdownMenu(
                textColor = MaterialTheme.colorScheme.onSurface,
                modifier =
                    Modifier
                        .weight(1f)
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.onSurface,
                            shape = MaterialTheme.shapes.small,
                        ),
                selection = qtcAlgorithm,
                options = QtcCalculatorAlgorithm.entries,
                optionText = { it.displayName },
                onSelectionChanged =
                    remember(preferencesVM) {
                        {
                            // The shown selection comes from the collected flow, so it changes
                            // only if this setter updates that flow.
                            preferencesVM.qtcAlgorithm = it
                        }
                    },
            )
        }
    }
}
