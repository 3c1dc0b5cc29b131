/*
 * Draws a top-aligned row of two analysis-bar buttons. One button calls the dark-theme callback
 * and the other calls the PDF-generation callback. Both buttons read the shared modifier state and
 * the compact-mode state during composition, so a change to either State value recomposes the row.
 * In compact mode, showText is passed as false.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.generate_pdf
import zalnenex.app.generated.resources.generating_pdf
import zalnenex.app.generated.resources.theme_text
import org.jetbrains.compose.resources.stringResource

/**
 * generatingPdf is a plain Boolean fixed at construction, unlike the two State fields, so a change
 * to it only shows through a new instance.
 */
internal class ThemeAndPdfOptions(
    private val onToggleDarkThemeRequest: () -> Unit,
    private val generatingPdf: Boolean,
    private val onGeneratePdfRequest: () -> Unit,
    private val itemsModifier: State<Modifier>,
    private val compactMode: State<Boolean>
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        Row(
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons pass isActive as false, and each reuses its label string as its content
            // description.
            AnalysisBarButton(
                modifier = itemsModifier.value,
                text = stringResource(Res.string.theme_text),
                isActive = false,
                showText = !compactMode.value,
                iconResource = analysisTopBarViewThemeIcon(),
                contentDescription = stringResource(Res.string.theme_text),
                onClick = onToggleDarkThemeRequest
            )
            AnalysisBarButton(
                modifier = itemsModifier.value,
                text = stringResource(Res.string.generate_pdf),
                isLoading = generatingPdf,
                loadingText = stringResource(Res.string.generating_pdf),
                isActive = false,
                showText = !compactMode.value,
                iconResource = analysisTopBarViewPdfIcon(),
                contentDescription = stringResource(Res.string.generate_pdf),
                onClick = onGeneratePdfRequest
            )
        }
    }
}
