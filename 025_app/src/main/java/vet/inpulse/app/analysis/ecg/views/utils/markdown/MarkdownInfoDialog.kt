package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.close
import zalnenex.app.generated.resources.markdown_action_bold
import zalnenex.app.generated.resources.markdown_action_divider
import zalnenex.app.generated.resources.markdown_action_heading
import zalnenex.app.generated.resources.markdown_action_italic
import zalnenex.app.generated.resources.markdown_action_link
import zalnenex.app.generated.resources.markdown_action_ordered_list
import zalnenex.app.generated.resources.markdown_action_table
import zalnenex.app.generated.resources.markdown_action_unordered_list
import zalnenex.app.generated.resources.markdown_info_dialog_description
import zalnenex.app.generated.resources.markdown_info_dialog_title

/**
 * The markdown syntax the editor understands, each command with the text that produces it.
 */
private val markdownSyntax: List<Pair<StringResource, String>> = listOf(
    Res.string.markdown_action_heading to "# Title",
    Res.string.markdown_action_bold to "**text**",
    Res.string.markdown_action_italic to "*text*",
    Res.string.markdown_action_unordered_list to "- item",
    Res.string.markdown_action_ordered_list to "1. item",
    Res.string.markdown_action_link to "[text](https://...)",
    Res.string.markdown_action_table to "| A | B |\n|---|---|\n| 1 | 2 |",
    Res.string.markdown_action_divider to "---",
)

/**
 * Explains the markdown the report fields accept: a short description followed by every command
 * and the text to type for it.
 */
@Composable
fun MarkdownInfoDialog(onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(stringResource(Res.string.markdown_info_dialog_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = stringResource(Res.string.markdown_info_dialog_description),
                    style = MaterialTheme.typography.bodyMedium,
                )
                markdownSyntax.forEachIndexed { index, (name, example) ->
                    if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Text(
                            text = stringResource(name),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = example,
                            modifier = Modifier.weight(1f),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismissRequest) { Text(stringResource(Res.string.close)) }
        },
    )
}
