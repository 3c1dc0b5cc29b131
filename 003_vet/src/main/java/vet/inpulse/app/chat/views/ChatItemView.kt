/*
 * Renders one row of a chat channel list and formats the timestamps shown in the chat screens.
 * ChannelItemView shows a species avatar, a title built from the patient name and breed, a mute
 * icon, a preview of the last message with a status icon or sender prefix, and the time of that
 * message with an unread badge. The timestamp helpers convert instants to local date-times in the
 * system time zone. They pick a label by how recent the message is, and pick a country-specific
 * format from Locale.default. formatChatItemTimestamp and formatChatDaySticky are @Composable
 * because they read string resources, so they can only be called during composition.
 */
package vet.inpulse.app.chat.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_of_patient_channel_name
import zalnenex.app.generated.resources.empty_breed
import zalnenex.app.generated.resources.friday
import zalnenex.app.generated.resources.monday
import zalnenex.app.generated.resources.saturday
import zalnenex.app.generated.resources.sunday
import zalnenex.app.generated.resources.thursday
import zalnenex.app.generated.resources.today
import zalnenex.app.generated.resources.tuesday
import zalnenex.app.generated.resources.wednesday
import zalnenex.app.generated.resources.yesterday

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.DayOfWeekNames
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.chat.client.models.StreamChatChannelItem
import vet.inpulse.chat.client.models.StreamChatLastMessage
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.shared.models.Locale

/**
 * The caller's modifier is applied to the inner Row, not to the card. The card always fills the
 * width and has square corners. keyword is passed to both HighlightedText calls, so matches are
 * highlighted in the title and in the message preview.
 */
@Composable
fun ChannelItemView(modifier: Modifier = Modifier, keyword: String = "", isSelected: Boolean, channel: StreamChatChannelItem, patientBreed: PatientBreed?, patientSpecies: PatientSpecies?, patientName: String) {
    SelectableCardView(Modifier.fillMaxWidth(), isSelected, RoundedCornerShape(0.dp)) {
        // The row has a fixed height of 55dp. The test tag resolves to "Stream_ChannelItem" on
        // every row, so UI tests find rows by index rather than by a unique tag.
        Row(modifier = modifier.padding(horizontal = 16.dp).testTag("Stream_" + "ChannelItem").height(55.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .border(1.dp, MaterialTheme.colorScheme.primary, shape = CircleShape)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f)),
                contentAlignment = Alignment.Center
            ) {
                // patientSpecies may be null, and getKnowableSpeciesIcon receives it unchanged.
                // The icon has no contentDescription, so accessibility services skip it.
                Icon(
                    imageVector = getKnowableSpeciesIcon(patientSpecies),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
            }

            // weight(1f) gives this column all the width the avatar and timestamp column leave
            // free, so the timestamp keeps its natural width.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A missing breed falls back to the empty_breed resource text, so the
                    // formatted title always gets two arguments.
                    val breed = patientBreed?.name ?: stringResource(Res.string.empty_breed)
                    // weight(1f) plus single-line ellipsis makes a long title shrink before the
                    // mute icon is pushed out of view.
                    HighlightedText(stringResource(Res.string.ecg_of_patient_channel_name, patientName, breed), keyword, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    if (channel.isMuted) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Default.VolumeMute,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                        )
                    }
                }

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    val lastMessage = channel.lastMessage
                    // Only the user's own messages show a status icon. It is derived from the
                    // message status through toIcon.
                    if (lastMessage is StreamChatLastMessage.Mine) {
                        toIcon(lastMessage.status).icon()
                    }
                    // For a message from someone else the preview reads "<userName>: <text>". For
                    // an own message it is just the text. With no last message the text is empty,
                    // while the row keeps its height.
                    HighlightedText(buildString {
                        if (lastMessage is StreamChatLastMessage.Other)
                            append(lastMessage.userName + ": ")

                        append(lastMessage?.text ?: "")
                    }, keyword, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The time and unread badge appear only when there is a last message. A channel with
            // none shows no right-hand column.
            if (channel.lastMessage != null) {
                // The current time is read on every recomposition, so a label such as today's time
                // changes only when the row recomposes. The !! restates the null check just above,
                // because no smart cast is applied here.
                val time = formatChatItemTimestamp(Clock.System.now(), channel.lastMessage!!.sentAt)
                Column(horizontalAlignment = Alignment.End) {
                    Text(text = time, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                    // The badge is drawn only for a positive unread count, so zero hides it
                    // entirely.
                    if (channel.unreadMessages > 0)
                        Badge(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) {
                            Text(text = channel.unreadMessages.toString(), style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                        }
                }
            }
        }
    }
}

/**
 * Creates a date format based on country code
 */
fun getDateFormat(country: String): DateTimeFormat<LocalDate> {
    // Matching uses the uppercased input, so "br", "Br" and "BRAZIL" all match. BR and ES share
    // one format, and any other value, including an empty string, gets the US format.
    return when (country.uppercase()) {
        "US", "USA" -> DateFormats.usDateFormat
        "BR", "BRAZIL" -> DateFormats.brEsDateFormat
        "ES", "SPAIN" -> DateFormats.brEsDateFormat
        else -> DateFormats.usDateFormat // Default to US format
    }
}

/**
 * Creates a time format based on country code
 */
fun getTimeFormat(country: String): DateTimeFormat<LocalDateTime> {
    // Uses the same country matching and fallback as getDateFormat, but returns the time-of-day
    // format used for today's messages.
    return when (country.uppercase()) {
        "US", "USA" -> TimeFormats.usTimeFormat
        "BR", "BRAZIL" -> TimeFormats.brEsTimeFormat
        "ES", "SPAIN" -> TimeFormats.brEsTimeFormat
        else -> TimeFormats.usTimeFormat // Default to US format
    }
}

/**
 * Creates a weekday name format based on provided localized strings
 */
fun createWeekDayFormat(monday: String, tuesday: String, wednesday: String, thursday: String, friday: String, saturday: String, sunday: String): DateTimeFormat<LocalDate> {
    // DayOfWeekNames expects the names in Monday-to-Sunday order, so swapping two arguments here
    // would mislabel those two days.
    return LocalDate.Format { dayOfWeek(DayOfWeekNames(monday, tuesday, wednesday, thursday, friday, saturday, sunday)) }
}

/**
 * Formats a chat item timestamp based on recency
 * - If from today: shows time in the appropriate format for the locale
 * - If from yesterday: shows the localized string value for "yesterday"
 * - If other date: shows date in the appropriate format for the locale
 */
@Composable
fun formatChatItemTimestamp(now: Instant, sentAt: Instant): String {
    // Get timezone
    val tz = TimeZone.currentSystemDefault()

    // Convert instants to local date-times
    val nowDate = now.toLocalDateTime(tz)
    // Both instants use the same zone, so comparisons are by local calendar day, not by elapsed
    // time. A message sent at 23:59 is labelled yesterday at 00:01, though only two minutes have
    // passed.
    val sentAtDate = sentAt.toLocalDateTime(tz)

    // Check if the sent date is from today or yesterday
    val isToday = nowDate.date == sentAtDate.date
    // Yesterday is today's local date minus one calendar day. For example, now on 1 March matches
    // a message dated 28 February.
    val isYesterday = sentAtDate.date == nowDate.date.minus(DatePeriod(days = 1))

    // Get the user's locale (default to US if not available)
    val country = Locale.default.country ?: "US"

    // Format based on recency
    return when {
        // Today's messages show only the time, in the country's time format.
        isToday -> {
            // Format time based on locale
            sentAtDate.format(getTimeFormat(country))
        }

        // A message from the previous calendar day shows the localized word for yesterday, never a
        // time.
        isYesterday -> {
            // Return localized "yesterday" string
            stringResource(Res.string.yesterday)
        }

        else -> {
            // Format date based on locale
            sentAtDate.date.format(getDateFormat(country))
        }
    }
}

/**
 * Produces the day label for a group of messages: the localized word for today, a weekday name for
 * recent days, or a full date. It uses the same zone and country rules as formatChatItemTimestamp.
 */
@Composable
fun formatChatDaySticky(now: Instant, sentAt: Instant): String {
    // Get timezone
    val tz = TimeZone.currentSystemDefault()

    // Convert instants to local date-times
    val nowDate = now.toLocalDateTime(tz)
    val sentAtDate = sentAt.toLocalDateTime(tz)

    // Check if the sent date is from today or within the last week
    val isToday = nowDate.date == sentAtDate.date
    // The comparison is strict, so the window covers the six days before today. With now on
    // Wednesday the 10th, the 4th shows "Thursday", while the 3rd shows a full date. A date after
    // today also passes this test and gets a weekday name.
    val thisWeek = sentAtDate.date > nowDate.date.minus(DatePeriod(days = 7))

    // Get the user's locale (default to US if not available)
    val country = Locale.default.country ?: "US"

    // Format based on recency
    return when {
        // Today is checked before the weekday case, so today's messages get the word for today,
        // not their weekday name.
        isToday -> {
            // Return localized "Today" string
            stringResource(Res.string.today)
        }
        // The format is rebuilt from the seven resource strings on each call, so the names follow
        // the current resource language.
        thisWeek -> {
            // Show localized weekday name
            val dayOfWeekFormat = createWeekDayFormat(
                stringResource(Res.string.monday),
                stringResource(Res.string.tuesday),
                stringResource(Res.string.wednesday),
                stringResource(Res.string.thursday),
                stringResource(Res.string.friday),
                stringResource(Res.string.saturday),
                stringResource(Res.string.sunday),
            )
            // Formatting the date alone yields just the weekday name, with no day number or time.
            sentAtDate.date.format(dayOfWeekFormat)

        }
        else -> {
            // Format date based on locale
            sentAtDate.date.format(getDateFormat(country))
        }
    }
}
