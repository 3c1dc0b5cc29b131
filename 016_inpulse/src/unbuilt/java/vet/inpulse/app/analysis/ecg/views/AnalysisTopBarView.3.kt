/*
 * Lays out a theme button and a PDF button as extension content of an AnimatedVisibilityScope,
 * both built by AnalysisBarButton. Clicks only invoke the caller's callbacks. Both buttons share
 * one modifier and one compact flag, each read from a State.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.generate_pdf
import zalnenex.app.generated.resources.generating_pdf
import zalnenex.app.generated.resources.theme_text
import org.jetbrains.compose.resources.stringResource

// Theme and PDF buttons shown while the top bar is expanded; labels are hidden in compact mode.
@Composable
private fun AnimatedVisibilityScope.AnimatedBarButtons(
    onToggleDarkThemeRequest: () -> Unit,
    generatingPdf: Boolean,
    onGeneratePdfRequest: () -> Unit,
    itemsModifier: State<Modifier>,
    compactMode: State<Boolean>
) {
    // The Row places the theme button first and the PDF button after it.
    Row {
        // Reading compactMode.value and itemsModifier.value here subscribes this composition to
        // those States, so a change recomposes the buttons; showText is simply the negation of
        // compactMode.
        AnalysisBarButton(
            itemsModifier.value,
            stringResource(Res.string.theme_text),
            contentDescription = stringResource(Res.string.theme_text),
            selected = false,
            showText = !compactMode.value,
            icon = { Icon(Icons.Outlined.DarkMode, contentDescription = null) },
            onClick = onToggleDarkThemeRequest
        )
        // These arguments are positional, so their meaning depends entirely on AnalysisBarButton's
        // parameter order, and reordering those parameters would silently shift the strings and
        // booleans.
        AnalysisBarButton(
            itemsModifier.value,
            stringResource(Res.string.generate_pdf),
            stringResource(Res.string.generating_pdf),
            stringResource(Res.string.generate_pdf),
            false,
            generatingPdf,
            !compactMode.value,
            icon = { Icon(Icons.Outlined.PictureAsPdf, contentDescription = null) },
            onClick = onGeneratePdfRequest
        )
    }
}
