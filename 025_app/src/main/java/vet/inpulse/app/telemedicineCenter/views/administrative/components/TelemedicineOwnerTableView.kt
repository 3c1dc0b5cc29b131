/*
 * Renders one owner as a table row of weighted cells: name, email, first phone number, city and
 * state, and a button that opens that owner's details. The row tracks its own width in Compose
 * state, and that width decides which form the details button takes. OwnerTableCell wraps each
 * value in a centered column, so the row's weights can size the cells.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.empty_email
import zalnenex.app.generated.resources.empty_phone
import zalnenex.app.generated.resources.see_details

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineOwnerItem

/**
 * Each weight goes to Modifier.weight on one cell, so a cell's share of the row width is its
 * weight over the sum of all five weights. The details button calls onSeeDetailsRequest with the
 * same ownerInfo this row was given.
 */
@Composable
fun TelemedicineOwnerTableView(
    modifier: Modifier = Modifier,
    ownerInfo: TelemedicineOwnerItem,
    ownerNameColumnWeight: Float,
    ownerEmailColumnWeight: Float,
    ownerPhoneColumnWeight: Float,
    ownerCityStateColumnWeight: Float,
    seeDetailsColumnWeight: Float,
    onSeeDetailsRequest: (TelemedicineOwnerItem) -> Unit,
) {
    // Holds the row width that the details button checks. It starts at 0.dp, which selects the
    // icon form until a real width is set.
    var tableWidth: Dp by remember { mutableStateOf(0.dp) }
    val isLargeScreen by remember { mutableStateOf(tableWidth >= 850.dp) }
    val density = LocalDensity.current

    BoxWithConstraints {
        // On each composition the width is first taken from the box's max width. Then onPlaced
        // below replaces it with the row's measured width.
        tableWidth = maxWidth
        Row(
            modifier = modifier.onPlaced {
                // The placed size is in pixels, and the current density converts it to dp. That
                // keeps it comparable with the 1000.dp threshold below.
                tableWidth = with(density) { it.size.width.toDp() }
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OwnerTableCell(
                modifier = Modifier.weight(ownerNameColumnWeight)
            ) {
                Text(
                    text = ownerInfo.ownerInfo.name,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            OwnerTableCell(
                modifier = Modifier.weight(ownerEmailColumnWeight)
            ) {
                // A null email shows the empty_email string instead.
                Text(
                    text = ownerInfo.ownerInfo.email ?: stringResource(Res.string.empty_email),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            OwnerTableCell(
                modifier = Modifier.weight(ownerPhoneColumnWeight)
            ) {
                // Only the first phone number is shown. firstOrNull returns null for an empty
                // list, so an empty list shows the empty_phone string.
                Text(
                    text = ownerInfo.ownerInfo.phoneNumbers.firstOrNull() ?: stringResource(Res.string.empty_phone),
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            OwnerTableCell(
                modifier = Modifier.weight(ownerCityStateColumnWeight)
            ) {
                Text(
                    text = ownerInfo.ownerCity + " - " + ownerInfo.ownerState,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            OwnerTableCell(
                modifier = Modifier.weight(seeDetailsColumnWeight)
            ) {
                // Narrow tables show an icon button with a tooltip, wide ones a text button
                AnimatedVisibility(visible = tableWidth < 1000.dp) {
                    InpTooltipView(
                        contentDescription = stringResource(Res.string.see_details)
                    ) {
                        // Both forms of the button pass this row's ownerInfo to the same callback.
                        IconButton(onClick = { onSeeDetailsRequest(ownerInfo) }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.List,
                                contentDescription = null
                            )
                        }
                    }
                }
                // This check and the one above split at the same value, so exactly one form is
                // visible at a time. At 999.dp the icon shows, and at 1000.dp or more the text
                // button shows.
                AnimatedVisibility(visible = tableWidth >= 1000.dp) {
                    TextButton(onClick = { onSeeDetailsRequest(ownerInfo) }) {
                        Text(stringResource(Res.string.see_details))
                    }
                }
            }
        }
    }
}

/**
 * Only callable inside a Row, since it needs RowScope for the weight modifier that callers pass
 * in.
 */
@Composable
fun RowScope.OwnerTableCell(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Stacks the cell's content centered horizontally, with 4.dp between items when a cell holds
    // more than one.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        content()
    }
}
