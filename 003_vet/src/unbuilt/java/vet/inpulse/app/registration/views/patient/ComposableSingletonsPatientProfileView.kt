/*
 * Holds fixed pieces of composable content for a patient profile screen, mostly labels and icons.
 * Each one is a read-only property of a singleton object, so it is built once and every read
 * returns the same lambda instance. None of them takes parameters, and they share no state apart
 * from the current theme and string resources they read when composed.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.FilePdf

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.new_record
import zalnenex.app.generated.resources.report_export_icon_description
import zalnenex.app.generated.resources.weight_text

import org.jetbrains.compose.resources.stringResource

@Suppress("detekt.MaxLineLength")
internal object `ComposableSingletons$PatientProfileViewKt` {
    /**
     * The weight label uses the outline color, stays on one line and is cut with an ellipsis
     * instead of wrapping.
     */
    internal val `lambda$-44355355`: @Composable () -> Unit = {
        Text(stringResource(Res.string.weight_text), color = MaterialTheme.colorScheme.outline, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     * The error tint comes from the current theme.
     */
    internal val `lambda$1342476215`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.SyncProblem,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$1289090081`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = null)
    }

    /**
     * The RowScope receiver means this label only fits slots that provide one. Apart from that it
     * matches the label further down.
     */
    internal val `lambda$-1836946935`: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.new_record))
    }

    internal val `lambda$1207278680`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Sort, contentDescription = null)
    }

    /**
     * The icon is fixed at 18dp with the onSurfaceVariant tint, and it shares its description
     * string with the calendar icon below.
     */
    internal val `lambda$-459346964`: @Composable () -> Unit = {
        Icon(
            imageVector = FontAwesomeIcons.Solid.FilePdf,
            contentDescription = stringResource(Res.string.report_export_icon_description),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val `lambda$135510179`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CalendarMonth,
            contentDescription = stringResource(Res.string.report_export_icon_description),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val `lambda$333413833`: @Composable () -> Unit = {
        Text(stringResource(Res.string.new_record))
    }

    /**
     * The auto-mirrored arrow flips horizontally in right-to-left layouts.
     */
    internal val `lambda$-1845524183`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
    }
}
