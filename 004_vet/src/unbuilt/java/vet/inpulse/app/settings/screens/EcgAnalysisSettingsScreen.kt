/*
 * Shows an ECG analysis settings screen with the currently selected QT correction method, read
 * from the injected AppPreferences. The screen collects the preference's qtcAlgorithm state, so
 * the displayed value recomposes whenever the preference changes. On entering composition it sets
 * the shared top bar's title and back button. The back button either pops the navigator or closes
 * the hosting window, depending on receiverId and the back stack.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_analysis
import zalnenex.app.generated.resources.qt_correction_method
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.localWindowController
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.analysis.qtc.QtcCalculatorAlgorithm
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.utils.toAnnotatedString

/**
 * A non-null receiverId makes the back button close the window even when the navigator could pop.
 */
class EcgAnalysisSettingsScreen(
    private val receiverId: Uuid? = null,
) : Screen {

    @Composable
    override fun Content() {
        val preferencesVM = koinInject<AppPreferences>()
        // Delegating to collectAsState makes every emission of the preference trigger
        // recomposition of the field below.
        val qtcAlgorithm by preferencesVM.qtcAlgorithm.collectAsState()

        val topBar = localTopBarState.currentOrThrow
        val navigator = LocalNavigator.currentOrThrow
        // This may be null, in which case the safe call at close makes the back button do nothing.
        val windowController = localWindowController.current
        // The string is resolved here because stringResource is composable and cannot be called
        // inside the effect's coroutine.
        val title = stringResource(Res.string.ecg_analysis)
        // With a constant key, this block runs once each time the screen enters composition, not
        // on each recomposition.
        LaunchedEffect("title") {
            topBar.properties(
                title = title,
                navigationIcon = {
                    IconButton(
                        onClick = {
                            // Pop when opened inside the navigator, otherwise close the hosting window
                            if (receiverId == null && navigator.canPop) {
                                navigator.pop()
                            } else {
                                // Reached, for example, with a null receiverId on the first screen
                                // of the stack, where canPop is false.
                                windowController?.close()
                            }
                        },
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
            )
        }

        // The row itself is not clickable; the method name is shown through the text field in the
        // trailing slot.
        SettingsSectionItemView(
            label = stringResource(Res.string.qt_correction_method).toAnnotatedString(),
            clickable = false,
            icon = {},
            menuBuilder = {},
            trailing = {
                val displayName: @Composable (QtcCalculatorAlgorithm) -> String = { it.displayName }
                OutlinedTextField(
                    value = displayName(qtcAlgorithm),
                    onValueChange = {},
                    trailingIcon = {
                        Icon(
                            Icons.Default.ArrowDropDown,
                            "ECGData Type",
                            modifier = Modifier.clickable {},
                        )
                    },
                )
            },
        )
    }
}
