/*
 * Binds a MarkdownActions instance into a one-argument function that passes a TextFieldValue to
 * its applyDivider and returns the edited value.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl

private class ApplyDividerReference(actions: MarkdownActions) :
    FunctionReferenceImpl(1, actions, MarkdownActions::class.java, "applyDivider", "applyDivider(Landroidx/compose/ui/text/input/TextFieldValue;)Landroidx/compose/ui/text/input/TextFieldValue;", 0
    ),
    Function1<TextFieldValue, TextFieldValue> {
    /**
     * The receiver is the instance given to the constructor, so the cast back to MarkdownActions
     * holds.
     */
    override fun invoke(p1: TextFieldValue): TextFieldValue = (receiver as MarkdownActions).applyDivider(p1)
}
