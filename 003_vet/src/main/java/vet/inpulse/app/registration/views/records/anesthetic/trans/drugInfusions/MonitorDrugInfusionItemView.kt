/*
 * Renders one drug infusion entry as a card with a dose line, a time line and a delete button. The
 * composable keeps no state: every value comes from its parameters, and its only output is the
 * onDeleteRequest callback. The dose line shows the amount with its unit, and the time line shows
 * the start time, followed by an arrow and the final time when one is given. A preview function
 * renders it inside MaterialTheme with sample values.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowRightAlt
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.EyeDropper

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.amount_text

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.InfusionTimeUnit

/**
 * Start and final times arrive as ready-made strings and are shown exactly as given, with no
 * parsing or formatting here.
 */
@Composable
fun MonitorDrugInfusionItemView(
    modifier: Modifier = Modifier,
    amount: Float,
    startTime: String,
    isContinuous: Boolean,
    finalTime: String?,
    timeUnit: InfusionTimeUnit,
    dosageUnit: DrugDosageUnit,
    onDeleteRequest: () -> Unit,
) {
    // Null, empty and whitespace-only final times all count as absent. The flag is computed once
    // so that the annotated text and the inline icon lambda below make the same choice.
    val hasFinalTime = finalTime != null && finalTime.isNotBlank()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Inside this row, the text column takes the leftover width through weight(1f), and the
        // delete button keeps its own size at the right end.
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only this icon has a content description, taken from the amount_text
                    // resource; the timer, arrow and delete icons pass null.
                    Icon(
                        imageVector = FontAwesomeIcons.Solid.EyeDropper,
                        contentDescription = stringResource(Res.string.amount_text),
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The Float is printed with Kotlin's default formatting, with no rounding or
                    // locale handling, so 5.5f shows "5.5" and 5f shows "5.0".
                    Text(
                        text = amount.toString(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The time unit is added only for continuous infusions. In the preview,
                    // isContinuous is true, so the text is the MG_PER_KG readable unit, then "/",
                    // then the MINUTES unit string. When isContinuous is false, timeUnit is
                    // ignored.
                    Text(
                        text = buildString {
                            append(dosageUnit.readableUnit)
                            if (isContinuous) {
                                append("/")
                                append(timeUnit.unitString)
                            }
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Timer,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = buildAnnotatedString {
                            append(startTime)
                            // The placeholder is always appended, even with no final time, so it
                            // still reserves 24sp after the start time and draws nothing there.
                            // "modIcon" must match the key in the inlineContent map below.
                            // "[icon]" is the alternate text for the slot.
                            appendInlineContent("modIcon", "[icon]")
                            if (hasFinalTime) {
                                // With a final time "13:00", the text reads "12:00", then the
                                // arrow slot, then "13:00".
                                append(finalTime)
                            }
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                        inlineContent = mapOf(
                            "modIcon" to InlineTextContent(
                                Placeholder(24.sp, 24.sp, PlaceholderVerticalAlign.Center)
                            ) {
                                // Arrow between start and final time, only when a final time exists
                                if (hasFinalTime) {
                                    // The arrow uses a fixed colour, not one from the colour
                                    // scheme, so it stays the same in every theme.
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.ArrowRightAlt,
                                        contentDescription = null,
                                        modifier = Modifier,
                                        tint = Color(0xFFE26464),
                                    )
                                }
                            },
                        ),
                    )
                }

            }
            // The button only forwards the tap. Removing the entry, or asking to confirm first, is
            // left to whoever supplies onDeleteRequest.
            IconButton(
                onClick = onDeleteRequest,
                content = {
                    Icon(
                        imageVector = Icons.Default.DeleteForever,
                        contentDescription = null,
                    )
                },
            )
        }
    }
}

/**
 * The preview passes finalTime = "", which shows the case with no final time: "12:00", an empty
 * 24sp slot, and no arrow.
 */
@Preview
@Composable
fun ManageInfusionItemViewPreview() {
    MaterialTheme {
        MonitorDrugInfusionItemView(
            amount = 5.5f,
            isContinuous = true,
            startTime = "12:00",
            finalTime = "",
            timeUnit = InfusionTimeUnit.MINUTES,
            dosageUnit = DrugDosageUnit.MG_PER_KG,
            onDeleteRequest = {},
        )
    }
}
