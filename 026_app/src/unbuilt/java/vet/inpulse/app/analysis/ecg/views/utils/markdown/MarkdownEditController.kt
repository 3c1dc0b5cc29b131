package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Imperative handle for driving the markdown editor's formatting from outside the Composable.
 *
 * Create one per screen via [rememberMarkdownEditController].
 */
class MarkdownEditController {
    // Applies a text transform to the attached editor's value; does nothing until replaced.
    internal var handler: ((TextFieldValue.() -> TextFieldValue).() -> Unit) = { }

    // Focus requester of the attached editor, if any.
    internal var focusRequester: FocusRequester? = null

    /**
     * Forwards the transform to whatever editor set the handler; if no editor has replaced the
     * default, the call does nothing and the transform is dropped.
     */
    fun apply(transform: TextFieldValue.() -> TextFieldValue) = handler(transform)
}
