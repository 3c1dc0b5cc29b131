/*
 * Renders one finished remote report request as a card whose selected look comes from the
 * `isSelected` flag. The top section is a wrapping row. It holds a chip with the telemedicine
 * center name and, only for canceled items, a marker made of an icon and a label. Below it, the
 * patient's base info and the request date sit side by side. `isSelected` also drives the canceled
 * marker's color, and `keyword` is passed unchanged to the patient info view.
 */
package vet.inpulse.app.telemedicineCenter.views.finished_remote_reports

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HighlightOff
import androidx.compose.material.icons.filled.SettingsSystemDaydream
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.canceled_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.app.shared.views.PatientBaseInfoView
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.views.shared.ReportRequestRequestDateView

/**
 * The caller's `modifier` is applied to the inner Column, not to the card, so padding or width set
 * by the caller lands inside the card.
 */
@Composable
fun TelemedicineFinishedRemoteReportItemView(
    modifier: Modifier = Modifier,
    telemedicineItem: RemoteReportRequestItem.Finished,
    keyword: String,
    isSelected: Boolean,
) {
    // One size is shared by the chip icon, the canceled icon and the date view, so every icon in
    // the item matches.
    val iconsSize = 18.dp

    SelectableCardView(isSelected = isSelected) {
        Column(
            modifier = modifier
        ) {
            // A FlowRow moves the canceled marker to a new line when it does not fit beside the
            // chip, with 8dp gaps in both directions.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The center name is kept to one line and ends in an ellipsis, and 92.dp is passed
                // as the chip's maximum width.
                InpFilterChipView(
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.SettingsSystemDaydream,
                            contentDescription = null,
                            modifier = Modifier.size(iconsSize),
                        )
                    },
                    selectedContainerColor = MaterialTheme.colorScheme.primary,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                    label = {
                        Text(
                            text = telemedicineItem.telemedicineCenterName,
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    },
                    maxWidth = 92.dp
                )

                // Items that are not canceled show only the chip in this row.
                if(telemedicineItem.isCanceled) {
                    // The color animates between onSecondaryContainer when selected and error when
                    // not, so toggling selection fades the marker instead of switching it at once.
                    // The icon and text read the same value, so they always match.
                    val color by animateColorAsState(
                        if (isSelected) MaterialTheme.colorScheme.onSecondaryContainer
                        else MaterialTheme.colorScheme.error
                    )

                    Row(
                        modifier = Modifier.padding(bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The content description is null because the text beside the icon carries
                        // the meaning.
                        Icon(
                            imageVector = Icons.Default.HighlightOff,
                            contentDescription = null,
                            modifier = Modifier.size(iconsSize),
                            tint = color
                        )
                        Text(
                            text = stringResource(Res.string.canceled_text),
                            style = MaterialTheme.typography.bodyMedium,
                            color = color,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }

                }
            }

            // The row fills the width so the weighted patient info has a known width to split.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With `weight(1f)`, the patient info takes whatever width remains after the
                // unweighted date view is measured at its own size.
                PatientBaseInfoView(
                    modifier = Modifier.weight(1f),
                    patientName = telemedicineItem.patientName,
                    patientSpecies = telemedicineItem.patientSpecies,
                    patientBreed = telemedicineItem.patientBreed,
                    keyword = keyword,
                )

                // The shared icon size is passed here so the date view's icon matches the others.
                ReportRequestRequestDateView(
                    requestDate = telemedicineItem.requestDate,
                    iconsSize = iconsSize
                )
            }
        }
    }
}
