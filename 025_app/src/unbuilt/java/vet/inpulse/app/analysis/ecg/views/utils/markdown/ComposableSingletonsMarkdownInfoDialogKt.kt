/*
 * Keeps fixed pieces of the markdown info dialog's UI as composable lambda fields on one singleton
 * object, so the same lambda instances are reused wherever they are referenced. The lambdas hold
 * no state of their own. They cover the centered title, the back arrow, two lazy-list items
 * (banner and commands card), an info row with the dialog description, and the card body that
 * lists every entry of markdownCommands.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.markdown_info_dialog_description
import zalnenex.app.generated.resources.markdown_info_dialog_title

import org.jetbrains.compose.resources.stringResource

/**
 * Shared composable lambdas used by the markdown info dialog.
 */
object `ComposableSingletons$MarkdownInfoDialogKt` {
    /** Dialog title, centered across the full width. */
    internal val `lambda$382039296`: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.markdown_info_dialog_title),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }

    /** Back navigation icon. */
    internal val `lambda$_1593051744`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }

    /**
     * The LazyItemScope receiver lets this lambda serve directly as the content of one item in a
     * lazy list. It just calls MarkdownInfoBanner with no arguments.
     */
    internal val `lambda$_2081467199`: @Composable LazyItemScope.() -> Unit = {
        MarkdownInfoBanner()
    }

    /**
     * Same item shape as the banner lambda, here delegating to MarkdownCommandsCard.
     */
    internal val `lambda$_155115798`: @Composable LazyItemScope.() -> Unit = {
        MarkdownCommandsCard()
    }

    /** Info icon next to the dialog description. */
    internal val `lambda$_1270124404`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null contentDescription makes accessibility services skip the icon, because the
            // description text beside it carries the meaning. Top alignment keeps the icon level
            // with the first line when the text wraps.
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Text(
                text = stringResource(Res.string.markdown_info_dialog_description),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    /** Card content listing every markdown command, separated by dividers. */
    internal val `lambda$180802085`: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The headers come first, and the divider right after them separates them from the
            // first command entry.
            MarkdownColumnHeaders()
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // Entries follow the order of markdownCommands. If the list is empty, only the headers
            // and their divider appear.
            markdownCommands.forEachIndexed { index, command ->
                if (index > 0) {
                    // Adds a divider before every entry except the first, so n commands get n-1
                    // dividers between them. For example, 3 commands give 2, plus the one under
                    // the headers.
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
                // Both string resources are resolved here and passed by position, the name first
                // and then the example.
                MarkdownCommandEntry(
                    stringResource(command.nameRes),
                    stringResource(command.exampleRes),
                )
            }
        }
    }
}
