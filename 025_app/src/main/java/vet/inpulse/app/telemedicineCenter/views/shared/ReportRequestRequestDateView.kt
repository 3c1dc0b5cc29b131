/*
 * Shows when a report was requested: a scheduled-send icon followed by the date in ultra-short
 * format, inside a tooltip whose description is the request-date string. The injected strings
 * repository does the formatting, and requestDate is passed to it unchanged, even when null.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScheduleSend
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.request_date
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.DateTimeFormatStyle

@Composable
fun ReportRequestRequestDateView(
    requestDate: Long?,
    iconSize: Dp,
    modifier: Modifier = Modifier
) {
    // The strings repository is resolved through Koin and used only to format the date.
    val stringsRepository = koinInject<StringsRepository>()

    InpTooltipView(
        modifier = modifier,
        contentDescription = stringResource(Res.string.request_date)
    ) {
        // The caller's modifier is applied to both the tooltip and this row.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 32 dp box centres the icon, so the text starts at the same offset for any
            // iconSize up to 32 dp.
            Box(
                modifier = Modifier.width(32.dp),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description because the tooltip already gives the
                // request-date description.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ScheduleSend,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize)
                )
            }

            Text(
                text = stringsRepository.getDateAtTime(
                    msSinceEpoch = requestDate,
                    formatStyle = DateTimeFormatStyle.ULTRA_SHORT
                ),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
