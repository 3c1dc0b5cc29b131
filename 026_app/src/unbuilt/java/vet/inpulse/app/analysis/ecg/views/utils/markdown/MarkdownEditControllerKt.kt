/*
 * Hands a composable one MarkdownEditController, created on first composition and kept by remember
 * across later recompositions rather than rebuilt.
 */
@file:JvmName("MarkdownEditControllerKt")

package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberMarkdownEditController(): vet.inpulse.app.analysis.ecg.views.utils.markdown.MarkdownEditController = remember {
    MarkdownEditController()
}
