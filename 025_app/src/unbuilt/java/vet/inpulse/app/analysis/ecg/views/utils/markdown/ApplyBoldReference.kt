/*
 * Binds a MarkdownActions instance into a TextFieldValue-to-TextFieldValue function whose invoke
 * runs its applyBold, so it can be handed wherever a callback is expected.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1, the bound instance as receiver, and the method name and JVM signature go to
 * FunctionReferenceImpl.
 */
private class ApplyBoldReference(actions: MarkdownActions) :
    FunctionReferenceImpl(1, actions, MarkdownActions::class.java, "applyBold", "applyBold(Landroidx/compose/ui/text/input/TextFieldValue;)Landroidx/compose/ui/text/input/TextFieldValue;", 0
    ),
    Function1<TextFieldValue, TextFieldValue> {
    // MarkdownActionsインスタンスのapplyBoldメソッドを呼び出す
    override fun invoke(p1: TextFieldValue): TextFieldValue = (receiver as MarkdownActions).applyBold(p1)
}
