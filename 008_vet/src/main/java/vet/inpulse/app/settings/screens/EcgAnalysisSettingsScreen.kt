/*
 * Shows a settings screen where the user picks the QT correction algorithm used for ECG analysis.
 * It gets AppPreferences from Koin and collects its qtcAlgorithm flow as Compose state, so the
 * dropdown redraws whenever the preference changes. A new choice is written back through
 * setQtcAlgorithm. On entering composition it also sets the shared top bar's title and adds a back
 * button.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_analysis
import zalnenex.app.generated.resources.qt_correction_method
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.analysis.qtc.QtcCalculatorAlgorithm
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import vet.inpulse.app.shared.utils.toAnnotatedString

@OptIn(ExperimentalUuidApi::class)
class EcgAnalysisSettingsScreen(val receiverId: Uuid? = null): Screen {

    @Composable
    override fun Content() {
        val preferencesVM = koinInject<AppPreferences>()
        // collectAsState with no initial value needs a StateFlow, so the first frame already shows
        // the stored algorithm.
        val qtcAlgorithm by preferencesVM.qtcAlgorithm.collectAsState()
        // Both locals throw if no enclosing provider supplies them, so this screen must be shown
        // inside the app's navigator and top bar scaffold.
        val topBar = LocalTopBarState.currentOrThrow
        val navigator = LocalNavigator.currentOrThrow

        // stringResource is composable, so the label is resolved here and captured, since it
        // cannot be called inside the effect's coroutine.
        val ecgAnalysisLabel = stringResource(Res.string.ecg_analysis)
        // The constant key makes the effect run once per entry into composition, not on every
        // recomposition.
        LaunchedEffect("title") {
            topBar.properties(
                title = ecgAnalysisLabel,
                navigationIcon = {
                    IconButton(
                        onClick = { (navigator.parent ?: navigator).pop() }
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        }

        // With onClick null the row itself does nothing, and all interaction goes through the
        // dropdown. The dropdown lists every QtcCalculatorAlgorithm entry in declaration order,
        // labelled by displayName. A selection goes straight to preferences, and the new value
        // returns through the collected flow.
        SettingsSectionItemView(
            title = stringResource(Res.string.qt_correction_method).toAnnotatedString(),
            onClick = null,
            content = {
                GenericListDropdownMenu(
                    modifier = Modifier
                        .weight(1f)
                        .border(
                            1.dp,
                            MaterialTheme.colorScheme.onSurface,
                            MaterialTheme.shapes.small
                        ),
                    value = qtcAlgorithm,
                    items = QtcCalculatorAlgorithm.entries,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                    getItemText = { it.displayName }
                ) { preferencesVM.setQtcAlgorithm(it) }
            }
        )

    }
}
