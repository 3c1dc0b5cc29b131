/*
 * Builds the organisation dashboard entry that opens the summary report. It is a settings-style
 * row whose title is a localised string resource and whose leading slot holds a 24 dp bar-chart
 * icon. The caller supplies the open action, and the row hands each click to it unchanged.
 */
package vet.inpulse.app.root.views.orgDashboard.reports

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.summary_report_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.utils.toAnnotatedString

/**
 * Keeps no state of its own, so whatever a click should change belongs in the caller's callback.
 */
@Composable
internal fun OrgReportsItemSectionView(
    onOpenReportsRequest: () -> Unit
) {
    // The leading icon is decorative (null description) because the title text carries the
    // meaning.
    SettingsSectionItemView(
        title = stringResource(Res.string.summary_report_text).toAnnotatedString(),
        onClick = onOpenReportsRequest,
        icon = {
            Icon(
                imageVector = Icons.Default.BarChart,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }
    )
}
