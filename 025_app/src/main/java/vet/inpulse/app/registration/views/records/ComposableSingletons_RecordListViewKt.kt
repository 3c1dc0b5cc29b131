/*
 * Holds four fixed composable lambdas for the record list: three icons sized 18 dp and tinted with
 * the theme's onSurfaceVariant color, and one small text label. Each one is stored once in a val
 * of a single object, so every use shares the same instance. Their strings are read from resources
 * at composition, so they follow the current locale.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.FilePdf

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clear_filters
import zalnenex.app.generated.resources.report_export_icon_description

import org.jetbrains.compose.resources.stringResource

object ComposableSingletons_RecordListViewKt {
    /**
     * Calendar icon. Its accessibility text comes from the report export description resource.
     */
    internal val lambda_36668712: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.CalendarMonth,
            contentDescription = stringResource(Res.string.report_export_icon_description),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Typed as a RowScope extension, so it fits only slots whose content runs inside a Row, such
     * as a button's content. It shows the clear-filters label in bodySmall.
     */
    internal val lambda_1130339574: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = stringResource(Res.string.clear_filters),
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Solid FontAwesome PDF icon, with the same size, tint and description resource as the
     * calendar icon.
     */
    internal val lambda_1625079553: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = FontAwesomeIcons.Solid.FilePdf,
            contentDescription = stringResource(Res.string.report_export_icon_description),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * A null contentDescription marks the paw icon as decorative, so accessibility services skip
     * it.
     */
    internal val lambda_1895160429: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Pets,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
