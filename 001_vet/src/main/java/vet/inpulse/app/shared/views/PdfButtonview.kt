/*
 * Draws a PDF generation button whose layout is animated between a compact, icon-only form and a
 * full form with a text label. PdfButtonView chooses the form from compactMode, and
 * PdfButtonViewContent draws both forms. While generatingPdf is true, a spinner replaces the icon,
 * the label changes to the generating string, and the click handler is given !generatingPdf. The
 * caller owns both flags and is expected to flip generatingPdf around the work it starts from
 * onGeneratePdfRequest.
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
) = AnimatedContent(compactMode) { isInCompactMode ->
    if (isInCompactMode) {
        // The compact form has no visible label, so the generate_pdf string is supplied to the
        // tooltip instead.
        InpTooltipView(contentDescription = stringResource(Res.string.generate_pdf)) {
            PdfButtonViewContent(
                modifier,
                generatingPdf,
                onGeneratePdfRequest,
                defaultColor,
                true
            )
        }
    } else {
        PdfButtonViewContent(
            modifier,
            generatingPdf,
            onGeneratePdfRequest,
            defaultColor,
            false
        )
    }
}

/**
 * Lays out the icon above an optional label, centred in a full-width column clipped to the theme's
 * medium shape.
 */
@Composable
private fun PdfButtonViewContent(
    modifier: Modifier,
    generatingPdf: Boolean,
    onGeneratePdfRequest: () -> Unit,
    defaultColor: Color,
    isInCompactMode: Boolean
) = Column(
    modifier = modifier
        .fillMaxWidth()
        .clip(MaterialTheme.shapes.medium)
        .debouncedClickable(!generatingPdf, 1000L, onGeneratePdfRequest),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
) {
    // The spinner and the icon share a 24dp size and the same colour, so swapping them does not
    // change the layout.
    val iconContent: @Composable () -> Unit = if (generatingPdf) {
        {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = defaultColor
            )
        }
    } else {
        {
            // The content description is null; the label or the tooltip supplies the text.
            Icon(
                painterResource(Res.drawable.generate_pdf),
                null,
                modifier = Modifier.size(24.dp),
                tint = defaultColor
            )
        }
    }
    AnimatedContent(iconContent) { it() }

    // The label is drawn only in the full form.
    if (!isInCompactMode) {
        val textContent = if (generatingPdf) {
            stringResource(Res.string.generating_pdf)
        } else {
            stringResource(Res.string.generate_pdf)
        }
        // The animation is keyed on the string, so it runs only when generatingPdf changes the
        // label.
        AnimatedContent(textContent) { text ->
            Text(
                modifier = Modifier.fillMaxWidth(),
                color = defaultColor,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
                text = text,
            )
        }
    }
}
