/*
 * Building blocks for read-only detail dialogs. InfoDialogScaffold puts a top bar over a scrolling
 * column inside InpBasicDialog, and callers fill that column with InfoPatientHeader, InfoSection
 * groups and the row composables. Both InfoRow overloads share the private InfoRowLayout; they
 * differ only in whether the icon comes from an ImageVector or a Painter. Every icon here is
 * decorative, with no content description. The rows fill the available width, so they expect a
 * parent such as the scaffold's column.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Dialog that shows read-only details: a top bar with the title, extra actions and a close button,
 * then the scrollable content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoDialogScaffold(
    title: String,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    closeIcon: ImageVector = Icons.Default.Close,
    extraActions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The dialog gets its size here: 480 dp wide and at most 640 dp tall. This is needed because
    // InpBasicDialog turns off the platform default width.
    InpBasicDialog(
        onDismissRequest = onDismissRequest,
        modifier = modifier.width(480.dp).heightIn(max = 640.dp),
    ) {
        // Caller actions come before the close button, so close always sits last in the bar. The
        // close button calls the same onDismissRequest as dismissing the dialog does.
        TopAppBar(
            title = { Text(title) },
            actions = {
                extraActions()
                IconButton(onClick = onDismissRequest) {
                    Icon(closeIcon, contentDescription = null)
                }
            },
        )
        // Only this column scrolls, so the top bar stays fixed while the content moves. The scroll
        // position starts at the top when the dialog is first composed.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * A titled group of rows.
 */
@Composable
fun InfoSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Title, divider and rows are 8 dp apart, which is tighter than the 12 dp the scaffold leaves
    // between sections.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
        )
        HorizontalDivider()
        content()
    }
}

/**
 * Header with the patient's icon, name and a subtitle (species and breed).
 */
@Composable
fun InfoPatientHeader(
    name: String,
    subtitle: String,
    imageVector: ImageVector,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(imageVector, contentDescription = null, modifier = Modifier.size(40.dp))
        Column {
            Text(name, style = MaterialTheme.typography.titleMedium)
            // An empty subtitle is left out entirely, so the name is centred alone against the
            // icon. A subtitle made only of spaces is still drawn, because the check is
            // isNotEmpty.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * One labelled value with an icon.
 */
@Composable
fun InfoRow(
    label: String,
    value: String,
    imageVector: ImageVector,
    modifier: Modifier = Modifier,
) {
    InfoRowLayout(label, value, modifier) {
        Icon(imageVector, contentDescription = null, modifier = Modifier.size(20.dp))
    }
}

/**
 * Same row as the ImageVector overload, for icons supplied as a Painter.
 */
@Composable
fun InfoRow(
    label: String,
    value: String,
    painter: Painter,
    modifier: Modifier = Modifier,
) {
    InfoRowLayout(label, value, modifier) {
        Icon(painter, contentDescription = null, modifier = Modifier.size(20.dp))
    }
}

/**
 * A labelled text that may span several lines; an empty value shows the placeholder instead.
 */
@Composable
fun InfoMultilineRow(
    label: String,
    value: String,
    imageVector: ImageVector,
    modifier: Modifier = Modifier,
    emptyPlaceholder: String,
) {
    // No vertical alignment is set, so the icon stays at the top while a long text grows downward.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(imageVector, contentDescription = null, modifier = Modifier.size(20.dp))
        Column {
            Text(label, style = MaterialTheme.typography.labelMedium)
            // ifBlank treats a whitespace-only value as empty. The placeholder is then drawn in
            // onSurfaceVariant so it stands apart from real data.
            Text(
                text = value.ifBlank { emptyPlaceholder },
                style = MaterialTheme.typography.bodyMedium,
                color = if (value.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * Row shared by both InfoRow overloads: icon, label and value on one line.
 */
@Composable
private fun InfoRowLayout(
    label: String,
    value: String,
    modifier: Modifier,
    icon: @Composable () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        icon()
        // The label takes the weight, so it absorbs the free space and pushes the value to the
        // trailing edge. Because the value is unweighted, it is measured first, and a long value
        // narrows the label.
        Text(label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
