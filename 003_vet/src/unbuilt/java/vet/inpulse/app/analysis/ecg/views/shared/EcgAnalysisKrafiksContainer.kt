/*
 * Wraps InteractiveKrafiksContainer with a "go to" menu that lists every ECG analysis module
 * except the current one, REPORT and PDF. Each option uses its module's enum ordinal as its id.
 * When an option is picked, the container returns an index and that id; the id is matched back to
 * its module, and both are handed to onIndexForModuleSelected. Waveform state, size changes, taps
 * and extra content pass through unchanged.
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

@Composable
fun EcgAnalysisKrafiksContainer(
    modifier: Modifier,
    waveformApp: WaveformApp,
    chartState: WaveformViewState,
    currentModule: EcgAnalysisModules,
    findIndexByOffset: (Offset) -> Int,
    onKrafiksSizeChanged: (IntSize) -> Unit,
    onIndexForModuleSelected: (Int, EcgAnalysisModules) -> Unit,
    onTap: ((Offset) -> Unit)? = {},
    extraContent: @Composable (BoxScope.() -> Unit)? = {},
) {
    // Each option is kept keyed by its module, so the click handler can find the module again from
    // the option id. For example, an option with id 3 resolves to the listed module whose ordinal
    // is 3.
    val items = EcgAnalysisModules.entries
        .filter { it != currentModule && it != EcgAnalysisModules.REPORT && it != EcgAnalysisModules.PDF }
        .associateWith { module ->
            KrafiksContainerMenuOption(
                id = module.ordinal,
                text = module.title,
                icon = { module.Icon(modifier = Modifier.size(18.dp)) },
            )
        }

    InteractiveKrafiksContainer(
        modifier = modifier,
        waveformApp = waveformApp,
        chartState = chartState,
        items = items.values.toList(),
        menuTitle = "${stringResource(Res.string.go_to)}:",
        infoBoxHeight = 72.dp,
        findIndexByOffset = findIndexByOffset,
        onKrafiksSizeChanged = onKrafiksSizeChanged,
        onClick = remember(items, onIndexForModuleSelected) {
            { index, id ->
                items.keys.find { it.ordinal == id }?.let { module ->
                    onIndexForModuleSelected(index, module)
                }
            }
        },
        onTap = onTap,
        extraContent = extraContent,
    )
}
