/*
 * Draws the generated `generate_pdf` drawable resource as a fixed 24 dp icon, tinted with the
 * caller's color.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.generate_pdf
import org.jetbrains.compose.resources.painterResource

@Composable
internal fun AnalysisTopBarPdfIcon(color: Color) {
    // The tint replaces the drawable's own colors, and `painterResource` loads it through the
    // multiplatform resources library; the null description leaves labelling to the caller.
    Icon(
        painter = painterResource(Res.drawable.generate_pdf),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color
    )
}
