/*
 * Adds an optional open-PDF button to the app bar's row of actions.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.open_pdf
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView

// Top app bar actions: offers opening the report PDF only when exporting is allowed.
@Composable
internal fun RowScope.ChatHeaderOpenPdfActions(
    canExportPdf: Boolean,
    pdfUrl: String?,
    onOpenPdfRequest: (String) -> Unit,
) {
    // When canExportPdf is false nothing is emitted, so the row stays empty.
    if (canExportPdf) {
        // The click forwards the URL only when pdfUrl is non-null; with a null URL the button
        // still appears but tapping it does nothing.
        InpTooltipView(text = stringResource(Res.string.open_pdf),
            content = {
                TextButton(onClick = { pdfUrl?.let(onOpenPdfRequest) }) {
                    Text(stringResource(Res.string.open_pdf))
                }
            })
    }
}
