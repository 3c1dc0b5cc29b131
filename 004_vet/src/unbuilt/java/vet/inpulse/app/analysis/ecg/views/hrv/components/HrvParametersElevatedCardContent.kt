/*
 * Fills a column with a section title and the HRV parameters, switching between the large and
 * small layouts by available width. The width comes from a MutableState owned by the caller.
 * Reading it during composition subscribes this content, so a width change recomposes it and can
 * flip the AnimatedContent target. The flip then animates the swap between the two layouts. All
 * metric values, callbacks and state are passed on unchanged to HrvParametersAnimatedContent.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.parameters_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.views.SectionCardTitleView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.core.models.model.DFAResult

/**
 * totalWidth must be kept up to date by whoever measures the container. If it never changes, the
 * layout choice made at first composition stays fixed.
 */
class HrvParametersElevatedCardContent(
    private val totalWidth: MutableState<Dp>,
    private val analysisInterval: EcgHrvAnalysisInterval?,
    private val sdnnInMs: Float?,
    private val meanInMs: Float?,
    private val rmssdInMs: Float?,
    private val apEn: Float?,
    private val cvi: Float?,
    private val csi: Float?,
    private val alpha1Dfa: DFAResult?,
    private val alpha2Dfa: DFAResult?,
    private val precision: Int,
    private val onAddToReportRequest: () -> Unit,
    private val scrollState: ScrollState,
    private val rememberAdapterScroll: InpVerticalScrollBar,
    private val helpDialogIsVisible: MutableState<Boolean>
) : @Composable
    /**
     * Implementing the ColumnScope receiver function type lets an instance be passed directly as a
     * column's content block.
     */
    ColumnScope.() -> Unit {
    // Example: 1200dp gives true and the large layout, 1194dp gives false and the small one.
    // Exactly 1195dp counts as large, since the test is >=. A new HrvParametersAnimatedContent is
    // built on each recomposition, carrying the current values.
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The title is emitted before the animated content, so it stays put while the layouts swap
        // below it.
        SectionCardTitleView(
            title = stringResource(Res.string.parameters_text),
        )

        // Large layout once the available width reaches 1195dp
        AnimatedContent(
            targetState = totalWidth.value >= 1195.dp,
            content = HrvParametersAnimatedContent(
                analysisInterval = analysisInterval,
                sdnnInMs = sdnnInMs,
                meanInMs = meanInMs,
                rmssdInMs = rmssdInMs,
                apEn = apEn,
                cvi = cvi,
                csi = csi,
                alpha1Dfa = alpha1Dfa,
                alpha2Dfa = alpha2Dfa,
                precision = precision,
                onAddToReportRequest = onAddToReportRequest,
                scrollState = scrollState,
                rememberAdapterScroll = rememberAdapterScroll,
                helpDialogIsVisible = helpDialogIsVisible,
            )
        )
    }

}
