/*
 * Holds three composable lambdas: a sort icon, a refresh label built from an icon and text, and a
 * text slot that runs inside animated content. Each lambda is created once and kept in a single
 * shared object, so every read of a property returns the same instance until it is reassigned.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.refresh
import zalnenex.app.generated.resources.sort_icon_description

import org.jetbrains.compose.resources.stringResource

@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsTelemedicinePendingReportRequestsListScreen {
    /**
     * Sort icon whose content description is read from a localized string resource, so screen
     * readers can announce it; it sets no size or tint, so the Icon defaults apply.
     */
    internal var `lambda$186496818`: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Sort,
                contentDescription = stringResource(resource = Res.string.sort_icon_description),
            )
        }

    /**
     * Refresh label with the icon and text in one row, centered vertically and 8 dp apart, both in
     * the theme's primary color.
     */
    internal var `lambda$259831683`: @Composable (() -> Unit) =
        {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null content description marks the icon as decorative, since the text beside
                // it carries the label.
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = stringResource(resource = Res.string.refresh),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

    /**
     * Runs with AnimatedContentScope as receiver and takes the String as its parameter, so it fits
     * a String-keyed AnimatedContent block; the scope itself is not used here.
     */
    internal var `lambda$1056713261`: @Composable (AnimatedContentScope.(String) -> Unit) =
        { text: String ->
            Text(
                text = text,
                style = MaterialTheme.typography.labelSmall,
            )
        }
}
