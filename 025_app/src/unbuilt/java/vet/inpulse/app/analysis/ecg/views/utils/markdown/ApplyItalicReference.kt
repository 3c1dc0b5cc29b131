/*
 * Turns a MarkdownActions instance into a function value that calls its applyItalic with the given
 * TextFieldValue.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl

private class ApplyItalicReference(actions: MarkdownActions) :
    FunctionReferenceImpl(1, actions, MarkdownActions::class.java, "applyItalic", "applyItalic(Landroidx/compose/ui/text/input/TextFieldValue;)Landroidx/compose/ui/text/input/TextFieldValue;", 0
    ),
    Function1<TextFieldValue, TextFieldValue> {
    /**
     * The cast recovers the MarkdownActions that the constructor stored as the reference's
     * receiver.
     */
    override fun invoke(p1: TextFieldValue): TextFieldValue = (receiver as MarkdownActions).applyItalic(p1)
}
