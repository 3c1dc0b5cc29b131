/*
 * Draws one entry of a vertical event timeline: a coloured circle with connecting line segments on
 * the left, then the event's name, its formatted time and a delete button. MonitorEventItemView
 * picks the circle colour from the event type, resolves the shown name through the injected
 * StringsRepository, and maps the item's index and the list size to a node position. TimelineNode
 * turns that position into the circle and line layout on a Canvas as tall as the row, then places
 * the caller's content beside it.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.compose.koinInject
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.remove
import zalnenex.app.generated.resources.start_text
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.repository.StringsRepository

@Composable
fun MonitorEventItemView(
    modifier: Modifier = Modifier,
    event: MonitorEventElement,
    index: Int,
    listSize: Int,
    onDeleteEventRequest: () -> Unit,
) {

    // Precondition: with a list size of zero the LAST check below would compare the index against
    // -1, so an empty list is rejected with IllegalArgumentException.
    if (listSize <= 0) {
        throw IllegalArgumentException("List size must be greater than 0")
    }

    val stringsRepository: StringsRepository = koinInject()

    // Used as an expression, this when must cover every MonitorEventType value; surgery start and
    // surgery end share one colour.
    val timeLineCircleBackgroundColor = when (event.eventType) {
        MonitorEventType.UNKNOWN -> Color.Black
        MonitorEventType.CUSTOM -> Color(0xFF7ED992)
        MonitorEventType.SURGERY_START, MonitorEventType.SURGERY_END -> Color(
            0xFF4A9CDA
        )

        MonitorEventType.DEATH -> Color(0xFFE26464)
    }

    // Keyed on event, so the name is rebuilt only when a different event is passed. A custom event
    // shows its own description and falls back to the repository's type name when that description
    // is null.
    val name by remember(event) {
        derivedStateOf {
            val eventName = stringsRepository.getMonitorEventType(event.eventType)
            if (event.eventType == MonitorEventType.CUSTOM) {
                event.eventDescription ?: eventName
            } else {
                eventName
            }
        }
    }

    // Index 0 is tested first, so a one-item list (listSize 1, index 0) becomes FIRST, not LAST.
    // With listSize 3, index 0 is FIRST, 1 is MIDDLE and 2 is LAST.
    val position = if (index == 0) {
        TimelineNodePosition.FIRST
    } else if (index == listSize - 1) {
        TimelineNodePosition.LAST
    } else {
        TimelineNodePosition.MIDDLE
    }

    TimelineNode(
        modifier = modifier,
        position = position,
        timeLineCircleBackgroundColor = timeLineCircleBackgroundColor,
        content = {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Kept to one unwrapped line with an ellipsis so a long custom description cannot
                // grow the row's height.
                Text(
                    text = name,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Timer,
                        contentDescription = stringResource(Res.string.start_text),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // The timestamp is turned into display text by the repository.
                    Text(
                        text = stringsRepository.getDateAtTime(event.timestamp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            IconButton(onClick = onDeleteEventRequest) {
                Icon(
                    imageVector = Icons.Outlined.DeleteForever,
                    contentDescription = stringResource(Res.string.remove),
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    )
}

@Composable
fun TimelineNode(
    modifier: Modifier,
    position: TimelineNodePosition,
    timeLineCircleBackgroundColor: Color,
    content: @Composable (RowScope.() -> Unit)
) {
    // Start and end colours are the same, so the gradient brush paints the line in a single flat
    // colour.
    val lineParameters = LineParametersDefaults.linearGradient(
        startColor = MaterialTheme.colorScheme.onSurfaceVariant,
        endColor = MaterialTheme.colorScheme.onSurfaceVariant
    )

    val circleRadius = 12.dp

    // IntrinsicSize.Min sizes the row to its content's minimum intrinsic height, which gives the
    // Canvas's fillMaxHeight a bounded height to fill.
    Row(
        modifier = modifier
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Canvas is exactly one circle diameter wide, so every circle and line is centred at x
        // equal to the radius.
        Canvas(
            modifier = Modifier
                .fillMaxHeight()
                .width(circleRadius * 2)
        ) {
            val circleRadiusInPx = circleRadius.toPx()
            val circleDiameterInPx = circleRadiusInPx * 2f
            val height = this.size.height
            val centerHeight = height / 2f

            // These local helpers capture the pixel radius and colours, so each branch below
            // passes only y coordinates.
            fun drawOurCircle(y: Float) {
                drawCircle(
                    color = timeLineCircleBackgroundColor,
                    radius = circleRadiusInPx,
                    center = Offset(circleRadiusInPx, y)
                )
            }

            fun drawOurLine(yStart: Float, yEnd: Float) {
                drawLine(
                    brush = lineParameters.brush,
                    start = Offset(circleRadiusInPx, yStart),
                    end = Offset(circleRadiusInPx, yEnd),
                    strokeWidth = lineParameters.strokeWidth.toPx()
                )
            }

            // Worked case at a density where 12.dp is 12 px, with a row height of 60. FIRST puts
            // the circle centre at 12 and the line from 24 to 60. MIDDLE draws the line from 0 to
            // 18, the circle at 30 and the line from 42 to 60. LAST draws the line from 0 to 36
            // and the circle centre at 48. The lines stop at the circle's edge and do not cross
            // it.
            when (position) {
                TimelineNodePosition.FIRST -> {
                    // Circle at the top
                    drawOurCircle(circleRadiusInPx)
                    // Draw to the end
                    drawOurLine(circleDiameterInPx, height)
                }

                TimelineNodePosition.MIDDLE -> {
                    // Draw from start to center
                    drawOurLine(0f, centerHeight - circleRadiusInPx)
                    // Circle at the center
                    drawOurCircle(centerHeight)
                    // Draw from center to end
                    drawOurLine(centerHeight + circleRadiusInPx, height)
                }

                TimelineNodePosition.LAST -> {
                    // Draw from start to the circle
                    drawOurLine(0f, height - circleDiameterInPx)
                    // Circle at the bottom
                    drawOurCircle(height - circleRadiusInPx)
                }
            }
        }

        // The content runs in the Row's scope, which lets the caller use Modifier.weight, as the
        // event's text column does.
        content()
    }

}

@Preview
@Composable
fun ManageEventItemViewPreview() {
    MaterialTheme {
        // index 2 with listSize 3 previews the LAST layout: the line comes down from the top and
        // the circle sits at the bottom.
        MonitorEventItemView(
            event = MonitorEventElement(
                timestamp = System.currentTimeMillis(),
                eventDescription = null,
                eventType = MonitorEventType.SURGERY_START,
                id = null
            ),
            index = 2,
            listSize = 3,
            onDeleteEventRequest = {}
        )
    }
}
