/*
 * Holds fixed Compose UI pieces, icons and short texts, as stored composable lambdas ready to pass
 * into slot parameters. Each value is built once with the object and takes no arguments, so it
 * captures no outside state. Theme colors and string resources are read only when a lambda is
 * composed, so they follow the current theme and locale. Some lambdas carry a RowScope or
 * LazyItemScope receiver so they match slots typed that way.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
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

internal object PatientProfileViewSingletons {
    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val `lambda-1`: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }

    /**
     * The label is kept to one line, and longer text ends with an ellipsis instead of wrapping. It
     * uses the theme's outline color.
     */
    internal val `lambda-2`: @Composable (() -> Unit) = @Composable {
        Text(
            text = stringResource(Res.string.weight_text),
            color = MaterialTheme.colorScheme.outline,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    internal val `lambda-3`: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = null
        )
    }

    /**
     * The RowScope receiver lets this fit content slots typed RowScope.() -> Unit.
     */
    internal val `lambda-4`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(stringResource(Res.string.new_record))
    }

    /**
     * Tinted with the theme's error color instead of the default content color.
     */
    internal val `lambda-5`: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.SyncProblem,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    }

    // List item that renders nothing
    internal val `lambda-6`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    }

    internal val `lambda-8`: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Sort,
            contentDescription = null
        )
    }

    /**
     * Fixed at 18 dp and given a localized description, so, unlike the icons above, it is
     * announced by accessibility services.
     */
    internal val `lambda-9`: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = FontAwesomeIcons.Solid.FilePdf,
            contentDescription = stringResource(Res.string.report_export_icon_description),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val `lambda-10`: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.CalendarMonth,
            contentDescription = stringResource(Res.string.report_export_icon_description),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Shows the same text as lambda-4 but has no receiver, so it fits plain () -> Unit slots.
     */
    internal val `lambda-11`: @Composable (() -> Unit) = @Composable {
        Text(stringResource(Res.string.new_record))
    }
}
