/*
 * Renders a chat message list in Compose. Messages walks the messages once, adding a sticky date
 * header whenever the local calendar day changes. It also compares each message with the previous
 * one to decide whether to show an avatar and an author name. Each message becomes a MessageView
 * row (avatar or spacer) whose AuthorAndTextMessage column holds a ChatItemBubble. The bubble
 * takes its colour, corner shape and alignment from ownership and selection, and ClickableMessage
 * inside it renders the text with read-more truncation and handles link and mention taps. A
 * jump-to-bottom button and a scrollbar overlay the list; the button appears only while the last
 * item is not visible.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person3
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.read_less
import zalnenex.app.generated.resources.read_more
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.stringResource
import kotlin.time.Clock
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.chat.views.formatChatDaySticky
import vet.inpulse.app.chat.views.toIcon
import vet.inpulse.app.shared.utils.onTapGesture
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.util.formatTime
import vet.inpulse.chat.client.models.StreamChatUserInChannel

/**
 * Builds the list in one pass over messageItems and does not sort them, so the caller must pass
 * them in display order: headers, avatars and names all depend on the element before. isSelected
 * is passed unchanged to every row, so all bubbles share one selection flag.
 */
@Composable
fun Messages(
    modifier: Modifier = Modifier,
    messageItems: List<vet.inpulse.chat.client.models.StreamChatMessage>,
    lazyListState: LazyListState,
    isSelected: Boolean,
    members: List<StreamChatUserInChannel>,
    navigateToProfile: (id: String) -> Unit,
    userIsMe: (id: String) -> Boolean,
    onMessageLongClickSelection: (vet.inpulse.chat.client.models.StreamChatMessage) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)

    Box(modifier = modifier) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
        ) {
            // Day of the last header emitted. The first message gets a header unless its date
            // equals this starting value; each later message gets one only when its day differs
            // from the previous message's day.
            var currentTime = LocalDate(1, 1, 1)
            // Avatar URL of the previous message's author, compared with the current author's URL
            // to decide showAvatar.
            var avatar: String? = ""
            // Local to each pass of the list builder, so the first message always compares
            // against null.
            var previousUserId: String? = null
            messageItems.forEachIndexed { _, message ->
                val currentDate = Clock.System.now()
                // Days are computed in the device's current time zone, so the same instant can
                // fall on different days, and start a header in a different place, for users in
                // different zones.
                val sentAt = message.sentAt.toLocalDateTime(TimeZone.currentSystemDefault()).date
                if (sentAt != currentTime) {
                    // Keyed by the date so the header keeps the same identity across
                    // recompositions.
                    stickyHeader(
                        key = "header_$sentAt",
                    ) {
                        Row(
                            modifier =
                                Modifier
                                    .padding(vertical = 8.dp)
                                    .fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Card(
                                colors =
                                    CardDefaults.cardColors().copy(
                                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
                                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    ),
                            ) {
                                Text(
                                    text = formatChatDaySticky(currentDate, message.sentAt),
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    currentTime = sentAt
                }
                // Null when the sender is not in members, which gives a null avatarUrl and
                // therefore the placeholder icon in MessageView.
                val foundUser = members.firstOrNull { user ->
                    user.id == message.fromId
                }
                val avatarUrl = foundUser?.avatarUrl
                // Example: messages from A, A, then B, where A's URL stays the same, show avatars
                // for the first A and for B; the second A gets the 48dp spacer. The check compares
                // URLs, not ids, so two consecutive authors with the same URL, or both null, also
                // hide the second avatar.
                val showAvatar = avatar != avatarUrl
                // The name is shown only when the sender id differs from the previous message's
                // sender id.
                val showUserNameInMessage = previousUserId != message.fromId
                // Both trackers are updated before item() is called, so each message's flags come
                // from the message before it. The vals computed above are captured by the item
                // lambda, not the mutable vars.
                previousUserId = message.fromId
                avatar = avatarUrl

                // message.id is the item key. LazyColumn requires keys to be unique, and a stable
                // key lets animateItem animate insertions and moves.
                item(key = message.id) {
                    MessageView(
                        modifier = Modifier.animateItem(),
                        message = message,
                        showUserNameInMessage = showUserNameInMessage,
                        mgnIsMine = userIsMe(message.fromId),
                        showAvatar = showAvatar,
                        avatarUrl = avatarUrl,
                        isSelected = isSelected,
                        onAuthorClick = { name -> navigateToProfile(name) },
                        onMessageLongClickSelection = onMessageLongClickSelection,
                    )
                }
            }
        }

        // Shown only when the list has messages and its last item is not visible. The enabled flag
        // is always true here, so the button appears and disappears with this condition.
        if (messageItems.isNotEmpty() && !lazyListState.isScrolledToTheEnd()) {
            JumpToBottom(
                enabled = true,
                onClicked = {
                    scope.launch { lazyListState.scrollToEnd() }
                },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // Drawn after the list inside the Box, so it sits on top at the right edge. It follows the
        // same lazyListState through the adapter.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}

/**
 * True only when the last visible item is the list's last item. Example: with 10 items, a last
 * visible index of 9 gives true. With no visible items it returns false.
 */
fun LazyListState.isScrolledToTheEnd(): Boolean {
    val lastItem = layoutInfo.visibleItemsInfo.lastOrNull()
    return lastItem?.run { index == layoutInfo.totalItemsCount - 1 } ?: false
}

/**
 * Lays out one row: an avatar slot (image, placeholder icon or spacer) followed by the bubble
 * column, which takes the remaining width.
 */
@Composable
fun MessageView(
    modifier: Modifier = Modifier,
    message: vet.inpulse.chat.client.models.StreamChatMessage,
    showUserNameInMessage: Boolean,
    mgnIsMine: Boolean,
    showAvatar: Boolean,
    avatarUrl: String?,
    isSelected: Boolean,
    onAuthorClick: (id: String) -> Unit,
    onMessageLongClickSelection: (vet.inpulse.chat.client.models.StreamChatMessage) -> Unit,
) {
    // The avatar border uses primary for other users' messages and tertiary for own messages.
    val borderColor = if (!mgnIsMine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary
    // Own messages get 8dp of top padding. Other messages use the passed modifier, which from
    // Messages carries animateItem.
    val spaceBetweenAuthors = if (mgnIsMine) Modifier.padding(top = 8.dp) else modifier
    Row(
        modifier = spaceBetweenAuthors,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Avatars appear only on other users' messages, and only when showAvatar marks a change of
        // author URL.
        if (!mgnIsMine && showAvatar) {
            when (avatarUrl == null) {
                true -> {
                    // With no URL, a Person3 icon in the same 32dp bordered circle stands in.
                    // Unlike the image, it is not clickable.
                    Icon(
                        modifier =
                            Modifier
                                .padding(horizontal = 8.dp)
                                .size(32.dp)
                                .border(1.dp, borderColor, CircleShape)
                                .clip(CircleShape)
                                .align(Alignment.Top),
                        imageVector = Icons.Default.Person3,
                        contentDescription = null,
                    )
                }

                false -> {
                    // The request is built from the platform context with crossfade, so the loaded
                    // image fades in over the loading icon.
                    val painter = ImageRequest.Builder(LocalPlatformContext.current)
                        .data(avatarUrl)
                        .crossfade(true)
                        .build()
                    // The image is cropped to the 32dp circle and shows the Person3 icon while
                    // loading. Tapping it passes the sender id to onAuthorClick. currentOrThrow
                    // fails if no image loader has been provided.
                    SubcomposeAsyncImage(
                        modifier =
                            Modifier
                                .padding(horizontal = 8.dp)
                                .size(32.dp)
                                .border(1.dp, borderColor, CircleShape)
                                .clip(CircleShape)
                                .clickable(onClick = { onAuthorClick(message.fromId) })
                                .align(Alignment.Top),
                        model = painter,
                        contentDescription = null,
                        imageLoader = LocalImageLoader.currentOrThrow,
                        loading = {
                            Icon(
                                imageVector = Icons.Default.Person3,
                                contentDescription = null,
                            )
                        },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        } else {
            // 48dp equals the avatar's 8dp + 32dp + 8dp, so bubbles line up whether or not an
            // avatar is drawn. Own messages always take this branch.
            Spacer(Modifier.width(48.dp))
        }
        // weight(1f) gives the bubble column all the width left after the avatar slot, minus 16dp
        // of end padding.
        AuthorAndTextMessage(
            message = message,
            mgnIsMine = mgnIsMine,
            showUserNameInMessage = showUserNameInMessage,
            authorClicked = onAuthorClick,
            modifier = Modifier.padding(end = 16.dp).weight(1f),
            isSelected = isSelected,
            onMessageLongClickSelection = onMessageLongClickSelection,
        )
    }
}

/**
 * Wraps the bubble in a column and adds vertical spacing after it.
 */
@Composable
fun AuthorAndTextMessage(
    message: vet.inpulse.chat.client.models.StreamChatMessage,
    mgnIsMine: Boolean,
    showUserNameInMessage: Boolean,
    authorClicked: (String) -> Unit,
    modifier: Modifier = Modifier,
    isSelected: Boolean,
    onMessageLongClickSelection: (vet.inpulse.chat.client.models.StreamChatMessage) -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChatItemBubble(
            messageItem = message,
            showUserNameInMessage = showUserNameInMessage,
            mgnIsMine = mgnIsMine,
            isSelected = isSelected,
            authorClicked = authorClicked,
            onMessageLongClickSelection = onMessageLongClickSelection,
        )

        // Other users' messages are followed by 8dp and own messages by 4dp.
        if (!mgnIsMine) {
            Spacer(Modifier.height(8.dp))
        } else {
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Needs the ColumnScope receiver so the bubble can align itself to End (own messages) or Start
 * (others).
 */
@Composable
fun ColumnScope.ChatItemBubble(
    modifier: Modifier = Modifier,
    messageItem: vet.inpulse.chat.client.models.StreamChatMessage,
    showUserNameInMessage: Boolean,
    mgnIsMine: Boolean,
    isSelected: Boolean,
    authorClicked: (String) -> Unit,
    onMessageLongClickSelection: (vet.inpulse.chat.client.models.StreamChatMessage) -> Unit,
) {
    val isDarkTheme = LocalIsDarkTheme.current
    // The first match wins, so selection overrides ownership. An unselected message from someone
    // else uses a fixed colour; own messages use surfaceVariant.
    val bubbleColor: Color =
        when {
            isSelected -> MaterialTheme.colorScheme.secondaryContainer
            !mgnIsMine -> Color(0xFF435966)
            else -> MaterialTheme.colorScheme.surfaceVariant
        }

    // Animates between colours when selection or ownership changes, rather than switching
    // instantly.
    val animateSelectedMessageColor by animateColorAsState(bubbleColor)

    // Copies the theme's large shape and sharpens one bottom corner to 2dp: bottom-end for own
    // messages, bottom-start for others.
    val chatBubbleShape =
        with(MaterialTheme.shapes.large) {
            if (mgnIsMine) {
                copy(bottomEnd = CornerSize(2.dp))
            } else {
                copy(bottomStart = CornerSize(2.dp))
            }
        }

    val alignModifier = if (mgnIsMine) Modifier.align(Alignment.End) else Modifier.align(Alignment.Start)

    // Recomputed only when a different messageItem instance arrives. The icon's value is what
    // drives AnimatedContent below.
    val status by remember(messageItem) {
        derivedStateOf {
            messageItem.status.toIcon()
        }
    }

    // The name shows only on other users' messages, and only when showUserNameInMessage marks a
    // change of sender.
    val shouldShowUserName = remember(messageItem, mgnIsMine, showUserNameInMessage) {
        !mgnIsMine && showUserNameInMessage
    }

    // clip shapes the Surface background to the bubble shape. A tap on the bubble reports the
    // message through onMessageLongClickSelection.
    Surface(
        modifier = modifier
            .clip(chatBubbleShape)
            .onTapGesture {
                onMessageLongClickSelection(messageItem)
            }.then(alignModifier),
        color = animateSelectedMessageColor,
    ) {
        // FlowRow puts the text column and the time row on one line when they fit; otherwise the
        // time row wraps below, and End arrangement pushes it to the right.
        FlowRow(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.End,
            verticalArrangement = Arrangement.Center,
        ) {
            Column {
                if (shouldShowUserName) {
                    Text(
                        text =
                            when {
                                // Falls back from userName to email to fromId, skipping null or
                                // blank values.
                                !messageItem.userName.isNullOrBlank() -> messageItem.userName!!
                                !messageItem.email.isNullOrBlank() -> messageItem.email!!
                                else -> messageItem.fromId
                            },
                        color = Color.White,
                        style =
                            TextStyle(
                                fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                                fontWeight = FontWeight.Bold,
                                fontStyle = MaterialTheme.typography.bodyMedium.fontStyle,
                            ),
                    )
                }
                ClickableMessage(
                    messageItem = messageItem,
                    isUserMe = mgnIsMine,
                    authorClicked = authorClicked,
                )
            }
            // In light theme, for messages not in Sending state, the time is black at 50% on own
            // bubbles and white at 50% on others. All other cases use the current content colour
            // at 50%.
            val sentAtTextColor = when {
                !isDarkTheme && messageItem.status != vet.inpulse.chat.client.models.StreamChatMessageStatus.Sending && mgnIsMine -> Color.Black.copy(alpha = 0.5f)
                !isDarkTheme && messageItem.status != vet.inpulse.chat.client.models.StreamChatMessageStatus.Sending && !mgnIsMine -> Color.White.copy(alpha = 0.5f)
                else -> LocalContentColor.current.copy(alpha = 0.5f)
            }
            Row(
                modifier =
                    Modifier
                        .padding(start = 4.dp)
                        .align(Alignment.Bottom),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // show edited icon only if message wasn't deleted
                if (messageItem.deletedAt == null && messageItem.isEdited) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = Color.White.copy(alpha = 0.5f),
                    )
                }
                // formatTime turns sentAt into the time label shown next to the status.
                Text(
                    text = formatTime(messageItem.sentAt),
                    modifier = Modifier,
                    color = sentAtTextColor,
                    fontSize = 11.sp,
                    style = MaterialTheme.typography.bodySmall,
                )

                // Delivery status is shown only on own messages. AnimatedContent transitions
                // whenever the derived status icon changes.
                if (mgnIsMine) {
                    AnimatedContent(targetState = status) { status ->
                        Row {
                            status()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders the message text, collapsing long text behind a read-more toggle and routing taps to the
 * toggle, links or mentions.
 */
@Composable
fun ClickableMessage(
    messageItem: vet.inpulse.chat.client.models.StreamChatMessage,
    isUserMe: Boolean,
    authorClicked: (String) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    val isDarkTheme = LocalIsDarkTheme.current

    val messageWasDeleted = messageItem.deletedAt != null

    // The styled full text from messageFormatter. Its LINK and PERSON annotations feed the click
    // handler below.
    val styledMessage = messageFormatter(
        text = messageItem.text,
        isUserMe = isUserMe,
    )

    var expanded by remember { mutableStateOf(false) }
    // Example: a 450-character text is cut to its first 400 characters, trailing whitespace is
    // trimmed, "..." is added, and then the read-more label follows.
    val maxChars = 400
    val shouldTruncate = messageItem.text.length > maxChars
    val textToDisplay = if (expanded || !shouldTruncate) {
        messageItem.text
    } else {
        messageItem.text.take(maxChars).trimEnd() + "..."
    }

    // The first match wins. Light theme with an own message gives black even if the message is
    // deleted or still sending. Dark theme with a Sending message gives white before the deleted
    // check is reached.
    val textColor = when {
        !isDarkTheme && isUserMe -> Color.Black
        isDarkTheme && messageItem.status == vet.inpulse.chat.client.models.StreamChatMessageStatus.Sending -> Color.White
        isDarkTheme && messageWasDeleted -> Color.White.copy(alpha = 0.5f)
        isDarkTheme && !messageWasDeleted -> Color.White
        !isDarkTheme && messageWasDeleted -> Color.White.copy(alpha = 0.5f)
        !isDarkTheme && messageItem.status == vet.inpulse.chat.client.models.StreamChatMessageStatus.Sending -> Color.Black
        else -> Color.White
    }

    val annotatedText = buildAnnotatedString {
        // The full or untruncated text uses the styled version. The collapsed form appends plain
        // truncated text, so link and mention annotations exist only when the full text is shown.
        if (expanded || !shouldTruncate) append(styledMessage) else append(textToDisplay)
        // Any text longer than maxChars carries a toggle label: read_more while collapsed,
        // read_less while expanded.
        if (shouldTruncate) {
            append(" ")
            val annotationTag = if (expanded) "readLess" else "readMore"
            val annotationLabel =
                if (expanded) stringResource(Res.string.read_less) else stringResource(Res.string.read_more)
            // The tag is stored as both tag and item, so the click handler can identify the toggle
            // by its tag alone.
            pushStringAnnotation(tag = annotationTag, annotation = annotationTag)
            withStyle(
                style = SpanStyle(
                    color = textColor,
                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                    fontStyle = MaterialTheme.typography.labelSmall.fontStyle,
                    textDecoration = TextDecoration.Underline,
                ),
            ) {
                append(annotationLabel)
            }
            pop()
        }
    }

    // Ellipsis applies only while collapsed; once expanded, the text is clipped instead.
    val textOverflow = if (expanded) TextOverflow.Clip else TextOverflow.Ellipsis

    ClickableText(
        text = annotatedText,
        style = TextStyle(
            color = textColor,
            fontSize = if (messageWasDeleted) {
                MaterialTheme.typography.bodySmall.fontSize
            } else {
                MaterialTheme.typography.bodyMedium.fontSize
            },
            fontStyle = if (messageWasDeleted) {
                FontStyle.Italic
            } else {
                MaterialTheme.typography.bodyMedium.fontStyle
            },
        ),
        overflow = textOverflow,
        onClick = { offset ->
            // Check if "Read more" / "Read less" was clicked
            annotatedText.getStringAnnotations(offset, offset).firstOrNull()?.let { annotation ->
                if (annotation.tag == "readMore" || annotation.tag == "readLess") {
                    // Toggling recomposes with the other branch of textToDisplay and the opposite
                    // label. The link lookup below reads styledMessage offsets, which match
                    // annotatedText because the styled text is appended first, at offset 0.
                    expanded = !expanded
                }
            }

            // Check if a link or mention was clicked
            styledMessage.getStringAnnotations(offset, offset).firstOrNull()?.let { annotation ->
                when (annotation.tag) {
                    "LINK" -> uriHandler.openUri(annotation.item)
                    "PERSON" -> authorClicked(annotation.item)
                }
            }
        },
    )
}

/**
 * Shows a floating button that slides between visible and hidden by animating its vertical offset.
 */
@Composable
fun JumpToBottom(
    enabled: Boolean,
    onClicked: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The transition's state follows enabled; any change animates the offset between its two
    // targets.
    val transition =
        updateTransition(
            targetState = if (enabled) Visibility.VISIBLE else Visibility.GONE,
            label = "JumpToBottom visibility animation",
        )
    val bottomOffset by
        transition.animateDp(label = "JumpToBottom offset animation") {
            // VISIBLE targets 32dp and GONE targets -32dp, so the offset crosses zero halfway
            // through a transition.
            if (it == Visibility.GONE) -32.dp else 32.dp
        }

    // The button is composed only while the offset is positive, so it disappears partway through
    // hiding rather than at the end.
    if (bottomOffset > 0.dp) {
        // With empty text and icon slots, the button renders as a 36dp-high surface-coloured pill.
        // offset(y = -bottomOffset) lifts it up to 32dp above the bottom edge.
        ExtendedFloatingActionButton(
            text = { },
            icon = { },
            onClick = onClicked,
            modifier = modifier.offset(y = -bottomOffset).height(36.dp),
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.primary,
        )
    }
}
