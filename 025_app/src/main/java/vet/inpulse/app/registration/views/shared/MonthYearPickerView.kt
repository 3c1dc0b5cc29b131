/*
 * Shows a year stepper, a grid of twelve month buttons and a confirm button. The selected year and
 * month live in Compose state seeded from the initial instant. The arrows and month buttons only
 * change that state, and nothing is reported until confirm turns the selection into epoch
 * milliseconds.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.confirm
import kotlin.time.Instant

/**
 * Picks a month and a year. The picker opens on the month of [initialMillis] (read in the system
 * time zone), clamped to [yearRange]; confirming reports the first day of the chosen month at the
 * start of the day in the system time zone, as epoch milliseconds.
 */
@Composable
fun MonthYearPickerView(
    initialMillis: Long,
    yearRange: IntRange,
    onDateSelected: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once and remembered, so reading the initial date and building the confirmed result use
    // the same zone even if the system zone changes while the picker is shown.
    val timeZone = remember { TimeZone.currentSystemDefault() }
    val initialDate = remember(initialMillis) {
        Instant.fromEpochMilliseconds(initialMillis).toLocalDateTime(timeZone).date
    }
    // Keyed on the initial date and the range, so a new input resets the year. coerceIn clamps it,
    // e.g. 2031 with 2000..2030 becomes 2030, and it throws on an empty range.
    var selectedYear by remember(initialDate, yearRange) {
        mutableIntStateOf(initialDate.year.coerceIn(yearRange))
    }
    // Month number 1 to 12, matching the button values below.
    var selectedMonth by remember(initialDate) { mutableIntStateOf(initialDate.month.number) }

    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Disabled at the range ends, which keeps selectedYear inside yearRange once it has
            // been clamped.
            IconButton(
                onClick = { selectedYear -= 1 },
                enabled = selectedYear > yearRange.first,
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
            Text(text = selectedYear.toString(), style = MaterialTheme.typography.titleMedium)
            IconButton(
                onClick = { selectedYear += 1 },
                enabled = selectedYear < yearRange.last,
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }

        // Three rows of four months each.
        (1..12).chunked(4).forEach { months ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                months.forEach { month ->
                    val label = month.toString().padStart(2, '0')
                    // The selected month is the filled button; clicking any month only moves the
                    // selection.
                    if (month == selectedMonth) {
                        FilledTonalButton(
                            modifier = Modifier.weight(1f),
                            onClick = { selectedMonth = month },
                        ) { Text(label) }
                    } else {
                        OutlinedButton(
                            modifier = Modifier.weight(1f),
                            onClick = { selectedMonth = month },
                        ) { Text(label) }
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // Confirm builds the 1st of the selected month at its first instant in the zone; in
            // UTC, March 2024 gives 1709251200000. The day is always 1, so every month yields a
            // valid date.
            TextButton(
                onClick = {
                    val millis = LocalDate(selectedYear, selectedMonth, 1)
                        .atStartOfDayIn(timeZone)
                        .toEpochMilliseconds()
                    onDateSelected(millis)
                },
            ) {
                Text(stringResource(Res.string.confirm))
            }
        }
    }
}
