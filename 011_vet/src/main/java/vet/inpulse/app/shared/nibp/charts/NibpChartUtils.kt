/*
 * Provides the two text styles for chart axes, both in the theme's onBackground color: titles use
 * titleSmall, while labels use bodySmall.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun NibpAxisTitle(
    title: String,
    modifier: Modifier = Modifier,
) = Text(
    modifier = modifier,
    text = title,
    style = MaterialTheme.typography.titleSmall,
    color = MaterialTheme.colorScheme.onBackground,
)

/**
 * Labels stay on a single line and end in an ellipsis when too long, so crowded tick text cannot
 * wrap.
 */
@Composable
internal fun NibpAxisLabel(
    label: String,
    modifier: Modifier = Modifier,
) = Text(
    modifier = modifier,
    text = label,
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onBackground,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
)
