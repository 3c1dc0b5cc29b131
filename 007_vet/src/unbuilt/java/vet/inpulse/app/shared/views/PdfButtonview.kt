/*
 * Draws a PDF-generation control whose icon and optional label follow two inputs: generatingPdf,
 * which switches the icon to a spinner and changes the label text, and compactMode, which hides
 * the label. The local content function builds the body once, and the outer AnimatedContent only
 * decides whether to wrap it in InpTooltipView. Clicks go to onGeneratePdfRequest through
 * debouncedClickable.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.generate_pdf
import zalnenex.app.generated.resources.generating_pdf
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun PdfButtonView(
    modifier: Modifier = Modifier,
    generatingPdf: Boolean,
    compactMode: Boolean,
    defaultColor: Color,
    onGeneratePdfRequest: () -> Unit
) {
    // Both compact and full branches call this one function, so they share the modifier, click
    // handling and icon logic and differ only in the label.
    @Composable
    fun content(isInCompactMode: Boolean) {
        // The caller's modifier is applied here inside each branch, so it reaches the Column
        // rather than the outer AnimatedContent.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.medium)
                .debouncedClickable(
                    !generatingPdf,
                    1000L,
                    onGeneratePdfRequest
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The target state is the generating flag, so switching between spinner and PDF icon is
            // animated instead of swapped instantly.
            AnimatedContent(
                targetState = generatingPdf
            ) { isGenerating ->
                if (isGenerating) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = defaultColor
                    )
                } else {
                    Icon(
                        painter = painterResource(Res.drawable.generate_pdf),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = defaultColor
                    )
                }
            }

            if (!isInCompactMode) {
                // The label depends on generatingPdf, not on the mode: when generatingPdf is true
                // it shows generating_pdf.
                val text = if (generatingPdf) {
                    stringResource(Res.string.generating_pdf)
                } else {
                    stringResource(Res.string.generate_pdf)
                }

                // Because the key is the resolved string, the text animates only when the shown
                // string actually changes.
                AnimatedContent(targetState = text) { animatedText ->
                    Text(
                        text = animatedText,
                        modifier = Modifier.fillMaxWidth(),
                        color = defaultColor,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }

    // The mode reaches content through the lambda parameter, so each animated branch keeps the
    // mode it was composed with during a transition.
    AnimatedContent(targetState = compactMode) { isInCompactMode ->
        if (isInCompactMode) {
            // With the label hidden, the generate_pdf string is passed as the tooltip, even while
            // generating.
            InpTooltipView(
                tooltip = stringResource(Res.string.generate_pdf)
            ) {
                content(true)
            }
        } else {
            content(false)
        }
    }
}
