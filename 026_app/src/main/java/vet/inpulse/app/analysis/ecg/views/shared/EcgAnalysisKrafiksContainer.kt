/*
 * Adds a "go to" menu to the shared interactive waveform container, letting the user send a chosen
 * waveform index to another ECG analysis module. Each menu option is built from a module enum
 * entry and uses that module's ordinal as its id. When an option is picked, the container reports
 * the id back, and the code maps it to its module before calling the caller's callback. Size
 * changes, taps, index lookup and extra content are handed straight to the container.
 */
package vet.inpulse.app.analysis.ecg.views.shared

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.go_to
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.utils.Icon
import vet.inpulse.app.analysis.ecg.utils.title
import vet.inpulse.app.shared.views.InteractiveKrafiksContainer
import vet.inpulse.app.shared.views.KrafiksContainerMenuOption
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformViewState

/**
 * A null extraContent is turned into an empty block before it reaches the container. A null onTap
 * is passed on as is.
 */
@Composable
fun EcgAnalysisKrafiksContainer(
    modifier: Modifier,
    waveformApp: WaveformApp,
    chartState: WaveformViewState,
    currentModule: EcgAnalysisModules,
    showFps: Boolean,
    findIndexByOffset: (Offset) -> Int?,
    onKrafiksSizeChanged: (IntSize) -> Unit,
    onIndexForModuleSelected: (index: Int, EcgAnalysisModules) -> Unit,
    onTap: ((Offset) -> Unit)? = {},
    extraContent: (@Composable BoxScope.() -> Unit)? = {},
) {
    // These are all the modules except the current module, the REPORT and the PDF
    val availableModules = EcgAnalysisModules.entries
        .filter{ module -> module != currentModule && module != EcgAnalysisModules.REPORT && module != EcgAnalysisModules.PDF }
        .associateWith {module ->
        KrafiksContainerMenuOption(
            module.ordinal,
            module.title,
        ) {
            // Every option's icon is drawn at 18 dp.
            module.Icon(Modifier.size(18.dp))
        }
    }

    // The id-to-module lookup searches only the filtered map. If an id matches no listed module,
    // such as the current module's ordinal, nothing is called. For example, an option with id 2
    // and index 150 calls onIndexForModuleSelected(150, module with ordinal 2).
    InteractiveKrafiksContainer(
        modifier = modifier,
        waveformApp = waveformApp,
        chartState = chartState,
        menuOptions = availableModules.values.toList(),
        menuSupportText = stringResource(resource = Res.string.go_to) + ":",
        menuOptionTextMinWidth = 72.dp,
        showFps = showFps,
        findIndexByOffset = findIndexByOffset,
        onKrafiksSizeChanged = onKrafiksSizeChanged,
        onIndexToMenuOptionSelected = remember(availableModules, onIndexForModuleSelected) {
            { index: Int, menuOptionId: Int ->
                availableModules.keys.firstOrNull { module ->
                    module.ordinal == menuOptionId
                }?.let { selectedModule ->
                    onIndexForModuleSelected(index, selectedModule)
                }
            }
        },
        onTap = onTap,
        extraContent = extraContent ?: {},
    )
}
