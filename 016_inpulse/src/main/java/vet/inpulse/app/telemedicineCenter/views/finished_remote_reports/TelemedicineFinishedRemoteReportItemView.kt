/*
 * Draws one finished remote report request as a card: a header row with the telemedicine center
 * chip, an optional canceled marker and an optional favorite star, above a row with the patient's
 * details and the request date. All shown data comes from a single
 * RemoteReportRequestItem.Finished. isSelected goes to the enclosing card and also picks the
 * canceled marker's color. keyword is only forwarded to the patient details view. Apart from the
 * animated marker color, the function keeps no state of its own.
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
import vet.inpulse.app.telemedicineCenter.views.shared.FavoriteStarIcon
import vet.inpulse.app.telemedicineCenter.views.shared.ReportRequestRequestDateView

@Composable
fun TelemedicineFinishedRemoteReportItemView(
    modifier: Modifier = Modifier,
    telemedicineItem: RemoteReportRequestItem.Finished,
    keyword: String,
    isSelected: Boolean
) {
    // One size shared by the center chip icon, the canceled icon, the favorite star and the date
    // view's icon, so changing it here resizes all four together.
    val iconsSize = 18.dp

    // The same isSelected flag also drives the canceled marker color further down, so the card and
    // the marker react to one selection change.
    SelectableCardView(
        isSelected = isSelected
    ) {
        // The caller's modifier is applied to this inner column rather than to the card itself, so
        // padding or size passed in shapes the content inside the card.
        Column(modifier = modifier) {
            // SpaceBetween together with the weighted FlowRow keeps the favorite star at the right
            // edge while the chips take the remaining width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) makes the chips wrap onto a new line instead of pushing the star out
                // of the row. The 8 dp spacing applies both between items and between wrapped
                // lines.
                FlowRow(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A fixed chipWidth of 92 dp plus maxLines 1 and ellipsis means a long center
                    // name is cut off rather than widening the chip.
                    InpFilterChipView(
                        label = {
                            Text(
                                text = telemedicineItem.telemedicineCenterName,
                                style = MaterialTheme.typography.bodyMedium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        },
                        chipWidth = 92.dp,
                        color = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Default.SettingsSystemDaydream,
                                contentDescription = null,
                                modifier = Modifier.size(iconsSize),
                            )
                        },
                    )

                    // Only canceled items get this marker; for other items the center chip is the
                    // only entry in the FlowRow.
                    if (telemedicineItem.isCanceled) {
                        // A selected card uses onSecondaryContainer and an unselected one uses the
                        // error color. Toggling isSelected from false to true animates from error
                        // to onSecondaryContainer instead of jumping.
                        val color by animateColorAsState(
                            targetValue = if (isSelected) MaterialTheme.colorScheme.onSecondaryContainer
                            else MaterialTheme.colorScheme.error
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(bottom = 4.dp),
                        ) {
                            // The icon and the text share the animated color, so they change
                            // together. With contentDescription null, the text is the marker's
                            // only label.
                            Icon(
                                imageVector = Icons.Default.HighlightOff,
                                contentDescription = null,
                                modifier = Modifier.size(iconsSize),
                                tint = color,
                            )

                            Text(
                                text = stringResource(Res.string.canceled_text),
                                color = color,
                                style = MaterialTheme.typography.bodyMedium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }

                // The star appears only for favorites, with true passed as its first argument.
                // Otherwise the row ends with the FlowRow.
                if (telemedicineItem.isFavorite) {
                    FavoriteStarIcon(
                        true,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(iconsSize)
                    )
                }
            }

            // The patient details take all free width through weight(1f), while the date view
            // keeps its natural width on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // keyword is passed through unchanged; this function does nothing else with it.
                PatientBaseInfoView(
                    modifier = Modifier.weight(1f),
                    patientName = telemedicineItem.patientName,
                    patientSpecies = telemedicineItem.patientSpecies,
                    patientBreed = telemedicineItem.patientBreed,
                    keyword = keyword,
                )

                ReportRequestRequestDateView(
                    requestDate = telemedicineItem.requestDate,
                    iconSize = iconsSize
                )
            }
        }
    }
}
