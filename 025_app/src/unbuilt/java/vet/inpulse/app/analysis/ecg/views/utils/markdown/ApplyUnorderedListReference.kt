/*
 * Packages a MarkdownActions instance as a Function1 whose invoke hands the TextFieldValue to its
 * applyUnorderedList method.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl

private class ApplyUnorderedListReference(actions: MarkdownActions) :
    FunctionReferenceImpl(1, actions, MarkdownActions::class.java, "applyUnorderedList", "applyUnorderedList(Landroidx/compose/ui/text/input/TextFieldValue;)Landroidx/compose/ui/text/input/TextFieldValue;", 0
    ),
    Function1<TextFieldValue, TextFieldValue> {
    /**
     * The stored receiver is the constructor's MarkdownActions, so the cast holds and the returned
     * value is applyUnorderedList's.
     */
    override fun invoke(p1: TextFieldValue): TextFieldValue = (receiver as MarkdownActions).applyUnorderedList(p1)
}
