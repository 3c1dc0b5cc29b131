/*
 * Renders a Markdown string with the mikepenz Markdown composable inside a vertically scrollable
 * area that fills whatever space the caller's modifier allows.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.model.markdownPadding

/**
 * Markdown をスクロール可能なプレビューとして表示します。
 */
@Composable
fun MarkdownPreview(
    content: String,
    modifier: Modifier = Modifier,
) {
    // The scroll state is remembered, so the position survives recomposition, but it stays private
    // to this call and callers cannot drive it.
    val previewScroll = rememberScrollState()
    Markdown(
        content = content,
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(previewScroll),
        // リスト項目の上下の余白をなくす
        padding = markdownPadding(
            listItemTop = 0.dp,
            listItemBottom = 0.dp,
        ),
    )
}
