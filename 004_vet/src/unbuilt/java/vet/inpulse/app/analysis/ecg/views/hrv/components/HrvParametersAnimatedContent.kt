/*
 * Picks between the large and small HRV parameter layouts, and is handed to AnimatedContent as its
 * content lambda. The class implements the composable function type itself, so one instance can be
 * passed where a content block is expected. AnimatedContent supplies the boolean target state on
 * each composition. Both layouts get the same metric values, precision and report callback. Only
 * the small layout also gets the scroll state and scrollbar. Both layouts open the help dialog
 * through the shared MutableState flag.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.core.models.model.DFAResult

/**
 * Nullable metrics are passed through unchanged, so each layout decides how to show a missing
 * value. helpDialogIsVisible is only ever written here (set to true), never read or reset.
 */
class HrvParametersAnimatedContent(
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
     * Matching the receiver-plus-Boolean signature lets an instance stand in for the
     * AnimatedContent content lambda. The Boolean is the animated target state.
     */
    AnimatedContentScope.(Boolean) -> Unit {
    // Kotlin turns the extension receiver into the first parameter of invoke. AnimatedContent
    // passes its scope and the current target state here; the scope is not used.
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, isEnoughtSpace: Boolean) {
        // The flag is true when the caller judged there is enough width, so true selects the large
        // layout and false the small one.
        if (isEnoughtSpace) {
            // remember keeps one lambda instance across recompositions, so the layout receives a
            // stable callback rather than a new one each pass.
            ParametersInLargeLayout(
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
                onAnalyticsParametersPopupRequest = remember { { helpDialogIsVisible.value = true } },
            )
        } else {
            // This is the only branch that needs scrolling, so the scroll state and scrollbar are
            // passed just here. The help callback uses a different parameter name but does the
            // same thing.
            ParametersInSmallLayout(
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
                scrollState = scrollState,
                onAddToReportRequest = onAddToReportRequest,
                rememberAdapterScroll = rememberAdapterScroll,
                onAnalyticsHint = remember { { helpDialogIsVisible.value = true } },
            )
        }
    }
}
