/*
 * Exposes applyHeading of a bound MarkdownActions as a plain TextFieldValue-to-TextFieldValue
 * function, with the name and signature recorded in FunctionReferenceImpl.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * コールバック参照用のクラス
 */
private class ApplyHeadingReference(actions: MarkdownActions) :
    FunctionReferenceImpl(1, actions, MarkdownActions::class.java, "applyHeading", "applyHeading(Landroidx/compose/ui/text/input/TextFieldValue;)Landroidx/compose/ui/text/input/TextFieldValue;", 0),
    Function1<TextFieldValue, TextFieldValue> {
    /**
     * Forwards the value unchanged to the stored instance and returns applyHeading's result as is.
     */
    override fun invoke(p1: TextFieldValue): TextFieldValue = (receiver as MarkdownActions).applyHeading(p1)
}
