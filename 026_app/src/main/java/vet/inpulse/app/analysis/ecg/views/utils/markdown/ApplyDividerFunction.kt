/*
 * Wraps a MarkdownActions receiver as a plain TextFieldValue-to-TextFieldValue function that
 * forwards each call to its applyDivider.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.ui.text.input.TextFieldValue

internal class ApplyDividerFunction(
    private val receiver: MarkdownActions,
) : (TextFieldValue) -> TextFieldValue {
    override fun invoke(value: TextFieldValue): TextFieldValue = receiver.applyDivider(value)
}
