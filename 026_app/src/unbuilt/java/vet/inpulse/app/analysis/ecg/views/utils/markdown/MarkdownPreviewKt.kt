/*
 * Renders markdown text with the m3 Markdown composable, stretched to full size and made
 * vertically scrollable on top of the caller's modifier.
 */
@file:JvmName("MarkdownPreviewKt")

package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mikepenz.markdown.m3.Markdown

/**
 * Renders [content] as markdown in a full-size, vertically scrollable area.
 */
@Composable
fun MarkdownPreview(
    content: String,
    modifier: Modifier = Modifier,
) {
    // Remembered so the scroll position survives recomposition, such as when content changes.
    val scrollState = rememberScrollState()
    // The caller's modifier comes first, so its settings apply before fillMaxSize and scrolling.
    Markdown(
        content = content,
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
    )
}
