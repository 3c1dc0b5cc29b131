/*
 * Supplies fixed composable pieces for the ECG analysis screen: two dialog sets, each with an OK
 * label, a message text and an empty slot, plus two overlays that draw according to a state value.
 * The overlays take an AnimatedContentScope receiver and the current analysis or morphology state,
 * and from that state they choose between nothing, a loader, a message or a spinner. Every visible
 * text is resolved with stringResource when the composable runs.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_save_failed_message
import zalnenex.app.generated.resources.analysis_saved_locally_only
import zalnenex.app.generated.resources.error_processing_signal
import zalnenex.app.generated.resources.filtering_signal
import zalnenex.app.generated.resources.loading_data
import zalnenex.app.generated.resources.ok
import zalnenex.app.generated.resources.processing_signal
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView

/**
 * Holds composable lambdas for the ECG analysis screen as single shared instances, so each one
 * keeps the same identity across recompositions instead of being rebuilt by the caller. (Not named
 * ComposableSingletons$EcgAnalysisScreenKt: the Compose compiler generates that class for
 * EcgAnalysisScreen.kt itself.)
 */
internal object EcgAnalysisScreenContents {
    /**
     * Renders the localized OK label; the RowScope receiver lets it fill a Row-based slot such as
     * a button's content.
     */
    val `lambda$_1110526101`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.ok))
    }

    /**
     * Message body for the failed-save case, pairing with the OK label above.
     */
    val `lambda$1907411453`: @Composable (() -> Unit) = {
        Text(stringResource(Res.string.analysis_save_failed_message))
    }

    /**
     * Draws nothing, for a slot that must be supplied but should stay empty.
     */
    val `lambda$_1808789698`: @Composable (() -> Unit) = {}

    /**
     * Same content as the first OK label but a separate instance, used with the second message.
     */
    val `lambda$_163359158`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.ok))
    }

    /**
     * Message stating the analysis was kept only locally.
     */
    val `lambda$_1440388900`: @Composable (() -> Unit) = {
        Text(stringResource(Res.string.analysis_saved_locally_only))
    }

    /**
     * Empty slot matching the second message, like the earlier one.
     */
    val `lambda$_861622755`: @Composable (() -> Unit) = {}

    /**
     * Maps each analysis state to a full-size overlay; Idle and Ready both draw nothing.
     */
    val analysisStateOverlay: @Composable (AnimatedContentScope.(EcgAnalysisState) -> Unit) = { state ->
        when (state) {
            EcgAnalysisState.Idle, is EcgAnalysisState.Ready -> {}
            // Loading-style messages append three dots to the resolved string, so the loading_data
            // text shows followed by "...".
            EcgAnalysisState.LoadingData -> {
                SimpleLoadingView(
                    modifier = Modifier.fillMaxSize(),
                    message = "${stringResource(Res.string.loading_data)}..."
                )
            }

            EcgAnalysisState.Filtering -> {
                SimpleLoadingView(
                    modifier = Modifier.fillMaxSize(),
                    message = "${stringResource(Res.string.filtering_signal)}..."
                )
            }

            EcgAnalysisState.Processing -> {
                SimpleLoadingView(
                    modifier = Modifier.fillMaxSize(),
                    message = "${stringResource(Res.string.processing_signal)}..."
                )
            }

            // The error case shows a plain message view instead of a loader, so no progress
            // indicator appears.
            EcgAnalysisState.Error -> {
                SimpleMessageView(
                    modifier = Modifier.fillMaxSize(),
                    message = stringResource(Res.string.error_processing_signal)
                )
            }
        }
    }

    /**
     * Only Creating draws anything; every other morphology state leaves this overlay empty.
     */
    val morphologyStateOverlay: @Composable (AnimatedContentScope.(EcgMorphologyAnalysisState) -> Unit) = { state ->
        if (state == EcgMorphologyAnalysisState.Creating) {
            // Full-size Box with Center alignment puts the spinner in the middle of the available
            // area.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
    }
}
