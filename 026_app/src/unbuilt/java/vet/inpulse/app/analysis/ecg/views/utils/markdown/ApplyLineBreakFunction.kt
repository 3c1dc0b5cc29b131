/*
 * Wraps a MarkdownActions receiver as a plain TextFieldValue-to-TextFieldValue function that
 * forwards each call to its applyLineBreak.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.ui.text.input.TextFieldValue

internal class ApplyLineBreakFunction(
    private val receiver: MarkdownActions,
) : (TextFieldValue) -> TextFieldValue {
    override fun invoke(p1: TextFieldValue): TextFieldValue = receiver.applyLineBreak(p1)
}
