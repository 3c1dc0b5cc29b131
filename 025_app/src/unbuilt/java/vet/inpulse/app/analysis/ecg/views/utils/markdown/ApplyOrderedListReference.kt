/*
 * Makes applyOrderedList of a given MarkdownActions callable as a TextFieldValue-to-TextFieldValue
 * function object.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl

private class ApplyOrderedListReference(actions: MarkdownActions) :
    FunctionReferenceImpl(1, actions, MarkdownActions::class.java, "applyOrderedList", "applyOrderedList(Landroidx/compose/ui/text/input/TextFieldValue;)Landroidx/compose/ui/text/input/TextFieldValue;", 0
    ),
    Function1<TextFieldValue, TextFieldValue> {
    /**
     * Whatever applyOrderedList returns becomes the result; this wrapper adds no logic of its own.
     */
    override fun invoke(p1: TextFieldValue): TextFieldValue = (receiver as MarkdownActions).applyOrderedList(p1)
}
