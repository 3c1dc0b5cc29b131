/*
 * Holds three icon composables as fields of one object, so each lambda is built once when the
 * object loads and the same instance is reused wherever it is referenced. They are the back arrow,
 * the download icon and the calendar icon.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

/**
 * Only the back arrow has a content description, read from a string resource when the lambda
 * composes. The download and calendar icons pass null, so accessibility services treat them as
 * decorative. The calendar icon is fixed at 18 dp and tinted with the theme's onSurfaceVariant
 * color.
 */
internal object `ComposableSingletons$OrganizationReportDetailScreenKt` {
    // Back navigation icon
    internal val `lambda$1276863045`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.menu_icon_description),
        )
    }

    // Download icon
    internal val `lambda$-1914667416`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FileDownload,
            contentDescription = null,
        )
    }

    // Calendar icon shown next to the report date
    internal val `lambda$1055673217`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CalendarMonth,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
