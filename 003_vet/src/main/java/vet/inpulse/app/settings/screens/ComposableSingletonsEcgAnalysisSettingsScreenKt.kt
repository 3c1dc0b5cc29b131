/*
 * Holds three shared composable lambdas: a back arrow, a timeline icon and a block of explanatory
 * text. The text lambda resolves a localized explanation of the QT correction method. It appends a
 * bulleted list of two clickable references and renders the result with Text.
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

internal object ComposableSingletonsEcgAnalysisSettingsScreenKt {
    internal val `lambda$-1365187866`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null as String?
        )
    }

    /**
     * The BoxScope receiver lets this content fill a Box-scoped slot; it draws only an unlabelled
     * timeline icon.
     */
    internal val `lambda$-756642451`: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Timeline,
            contentDescription = null as String?
        )
    }

    /**
     * Runs inside a ColumnScope and needs composition to resolve the localized string before the
     * annotated text can be built.
     */
    internal val `lambda$-1451451353`: @Composable ColumnScope.() -> Unit = {
        val description = stringResource(Res.string.qt_correction_method_explanation)
        // Explanation text followed by a bulleted list of linked references
        val annotatedDescription =
            remember(description) {
                // Because remember is keyed on description, the annotated string is rebuilt only
                // when the resolved text changes, such as after a locale switch, and not on every
                // recomposition.
                buildAnnotatedString {
                    append(description)
                    // The newline starts the bullet list on its own line instead of running on
                    // from the explanation's last sentence.
                    append("\n")
                    // Both citation items are indented by 10 sp.
                    withBulletList(
                        indentation = 10.sp,
                    ) {
                        withBulletListItem {
                            // A Url link annotation makes this span tappable in Text, which opens
                            // the address while showing only the citation label.
                            withLink(
                                link = LinkAnnotation.Url("https://doi.org/10.1016/S1056-8719(97)00098-1"),
                            ) {
                                append("Matsunaga et al., 1997")
                            }
                        }
                        withBulletListItem {
                            // The second reference uses the same item-then-link nesting, so each
                            // citation forms one clickable bullet.
                            withLink(
                                link = LinkAnnotation.Url("https://doi.org/10.1016/0160-5402(89)90015-6"),
                            ) {
                                append("Van de Water et al., 1989")
                            }
                        }
                    }
                }
            }

        Text(
            text = annotatedDescription,
        )
    }
}
