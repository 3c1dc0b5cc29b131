/*
 * Pairs a string resource for a command's name with one for its example.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import org.jetbrains.compose.resources.StringResource

private data class MarkdownCommand(
    val nameRes: StringResource,
    val exampleRes: StringResource,
)
