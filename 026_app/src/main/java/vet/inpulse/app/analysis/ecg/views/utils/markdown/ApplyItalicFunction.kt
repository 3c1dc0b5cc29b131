/*
 * Wraps a MarkdownActions receiver as a plain TextFieldValue-to-TextFieldValue function that
 * forwards each call to its applyItalic.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.ui.text.input.TextFieldValue

internal class ApplyItalicFunction(
    private val receiver: MarkdownActions,
) : (TextFieldValue) -> TextFieldValue {
    override fun invoke(value: TextFieldValue): TextFieldValue = receiver.applyItalic(value)
}
