/*
 * Provides small Compose pieces for an ECG analysis settings screen: a back arrow icon, a timeline
 * icon drawn inside a box, and an explanation of QT correction. The explanation is built as styled
 * text that ends in a bulleted list of two literature citations, each one a link.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.sp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.qt_correction_method_explanation
import org.jetbrains.compose.resources.stringResource

/**
 * The icon has no content description, so accessibility services treat it as decorative.
 */
@Composable
private fun BackButtonContent() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

@Composable
internal fun BoxScope.LeadScopeRestartIcon() {
    Icon(Icons.Default.Timeline, contentDescription = null)
}

@Composable
internal fun ColumnScope.QtCorrectionDescription() {
    val textDescription = stringResource(Res.string.qt_correction_method_explanation)
    // Keyed on the resolved string, so the annotated text is rebuilt only when that string changes
    // and not on every recomposition.
    val text = remember(textDescription) {
        buildAnnotatedString {
            append(textDescription)
            // The newline makes the bullet list start on its own line below the explanation.
            append("\n")
            withBulletList(indent = 10.sp) {
                withBulletListItem {
                    // The citation label carries a URL annotation, so tapping it in Text opens
                    // that address.
                    withLink(LinkAnnotation.Url("https://doi.org/10.1016/S1056-8719(97)00098-1")) {
                        append("Matsunaga et al., 1997")
                    }
                }
                withBulletListItem {
                    withLink(LinkAnnotation.Url("https://doi.org/10.1016/0160-5402(89)90015-6")) {
                        append("Van de Water et al., 1989")
                    }
                }
            }
        }
    }
    Text(text)
}
