/*
 * Names the editor's two tabs, each paired with the string resource for its label; because Write
 * is declared first, its ordinal is 0 and Preview's is 1.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.markdown_tab_preview
import zalnenex.app.generated.resources.markdown_tab_write
import org.jetbrains.compose.resources.StringResource

/**
 * Write/Preview tabs of the markdown editor.
 */
enum class MarkdownEditorTab(val labelRes: StringResource) {
    Write(Res.string.markdown_tab_write),
    Preview(Res.string.markdown_tab_preview),
}
