/*
 * Lays out a bordered Markdown editor with a header strip and a content area below it. The header
 * has Write and Preview tabs, an info button, and a horizontally scrollable row of action buttons
 * with fading edge chevrons. The content area shows the caller's write slot or a rendered preview,
 * depending on the selected tab. Every toolbar edit is sent to the controller as a MarkdownActions
 * function. The selected tab enables the editing buttons, and undo and redo also depend on the
 * controller's canUndo and canRedo flags. The popups for emoji and info are driven by local
 * boolean state that their dismiss callbacks reset.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Title
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.markdown_action_bold
import zalnenex.app.generated.resources.markdown_action_divider
import zalnenex.app.generated.resources.markdown_action_emoji
import zalnenex.app.generated.resources.markdown_action_heading
import zalnenex.app.generated.resources.markdown_action_italic
import zalnenex.app.generated.resources.markdown_action_link
import zalnenex.app.generated.resources.markdown_action_ordered_list
import zalnenex.app.generated.resources.markdown_action_redo
import zalnenex.app.generated.resources.markdown_action_table
import zalnenex.app.generated.resources.markdown_action_undo
import zalnenex.app.generated.resources.markdown_action_unordered_list
import zalnenex.app.generated.resources.markdown_info_tooltip
import zalnenex.app.generated.resources.markdown_table_cell_placeholder
import zalnenex.app.generated.resources.markdown_table_header_placeholder
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.markdown.hardenSoftLineBreaks
import vet.inpulse.app.shared.views.EmojiPickerPopup
import vet.inpulse.app.shared.views.InpTooltipView

/**
 * Markdown editor surface: a Write / Preview tab row, a horizontally
 * scrollable toolbar of formatting actions from [MarkdownActions]
 * (including undo / redo and an emoji picker), and a content region that
 * renders the caller-supplied [writeSlot] for the Write tab or a
 * [MarkdownPreview] of [value] for the Preview tab.
 *
 * All edits made by the toolbar go through [controller].
 */
@Composable
fun MarkdownEditorScaffold(
    modifier: Modifier = Modifier,
    value: String,
    controller: MarkdownEditController,
    borderColor: Color = MaterialTheme.colorScheme.outline,
    writeSlot: @Composable (fieldModifier: Modifier) -> Unit,
) {
    // This uses rememberSaveable, so the chosen tab is restored with saved instance state. The
    // emoji flag on the next line is only remembered, so it starts closed again after recreation.
    var selectedTab by rememberSaveable { mutableStateOf(MarkdownEditorTab.Write) }
    var showEmojiPicker by remember { mutableStateOf(false) }
    // The same shape clips the modifier and draws the Surface border, so the toolbar background
    // and the content are cut to the same 8dp corners as the outline.
    val containerShape = RoundedCornerShape(8.dp)
    // This semi-transparent color fills the header row and is also passed as the chevron scrim
    // color. That way the edge gradients fade into the same tint that sits behind the buttons.
    val toolbarBackground = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)
    // Resolved here so the table action can use them outside composition.
    val tableHeaderPlaceholder = stringResource(Res.string.markdown_table_header_placeholder)
    // Both strings are also keys of the table button's remembered lambda. If either resolved text
    // changes, for example after a locale change, the lambda is rebuilt with the new values.
    val tableCellPlaceholder = stringResource(Res.string.markdown_table_cell_placeholder)

    // The Surface itself is transparent, so the only visible chrome it adds is the 1dp border in
    // borderColor.
    Surface(
        modifier = modifier.clip(containerShape),
        shape = containerShape,
        color = Color.Transparent,
        border = BorderStroke(width = 1.dp, color = borderColor),
    ) {
        // The header row takes its natural height. The content Box below is weighted to take all
        // the remaining height.
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(toolbarBackground)
                    .padding(start = 4.dp, end = 4.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tabs stay anchored at the start; the action row fills the
                // remaining width and scrolls horizontally when it overflows.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The tab order follows the enum's declaration order. Tapping a tab only
                    // writes selectedTab, which then drives editEnabled and the AnimatedContent
                    // below.
                    MarkdownEditorTab.entries.forEach { tab ->
                        InlineTab(
                            label = stringResource(tab.labelRes),
                            selected = selectedTab == tab,
                            onClick = { selectedTab = tab },
                        )
                    }
                    // The info button stays in the fixed-width group with the tabs, so it never
                    // scrolls away with the actions.
                    MarkdownInfoButton()
                }
                // The toolbar row and both chevrons share one scroll state. The chevrons read
                // canScrollBackward and canScrollForward from it to decide whether they are
                // visible.
                val toolbarScroll = rememberScrollState()
                // animateScrollBy is a suspending call, so the chevron taps launch it in this
                // scope. The scope is tied to this composable's place in the composition.
                val scrollScope = rememberCoroutineScope()
                // This is one chevron step converted to whole pixels at the current density. For
                // example, at density 2.0 each tap scrolls 240 px, and at density 3.0 it scrolls
                // 360 px.
                val scrollStepPx = with(LocalDensity.current) { 120.dp.roundToPx() }
                // Editing is allowed only on the Write tab. When Preview is selected, every action
                // button except the chevrons is disabled.
                val editEnabled = selectedTab == MarkdownEditorTab.Write
                // weight(1f) gives this Box whatever width the tabs leave over. The chevrons are
                // later children of the same Box, so they draw on top of the action row.
                Box(modifier = Modifier.weight(1f)) {
                    // CenterEnd alignment keeps the actions against the right edge when they fit.
                    // horizontalScroll lets the row grow wider than the Box when they do not fit.
                    Row(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .horizontalScroll(toolbarScroll),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(0.dp),
                    ) {
                        // Editing actions are only enabled on the Write tab.
                        ToolbarIconButton(
                            enabled = editEnabled && controller.canUndo,
                            icon = Icons.AutoMirrored.Filled.Undo,
                            contentDescriptionRes = Res.string.markdown_action_undo,
                            onClick = remember(controller) { { controller.undo() } },
                        )
                        // Like undo, redo needs both the Write tab and a true canRedo from the
                        // controller. The lambda is remembered with the controller as its key, so
                        // it is recreated only when a different controller is passed in.
                        ToolbarIconButton(
                            enabled = editEnabled && controller.canRedo,
                            icon = Icons.AutoMirrored.Filled.Redo,
                            contentDescriptionRes = Res.string.markdown_action_redo,
                            onClick = remember(controller) { { controller.redo() } },
                        )
                        // Heading and the formatting buttons after it pass a MarkdownActions
                        // function reference to controller.apply. These buttons are gated only by
                        // the tab, not by any history flags.
                        ToolbarIconButton(
                            enabled = editEnabled,
                            icon = Icons.Filled.Title,
                            contentDescriptionRes = Res.string.markdown_action_heading,
                            onClick = remember(controller) {
                                { controller.apply(MarkdownActions::applyHeading) }
                            },
                        )
                        // This follows the same remembered-lambda pattern as heading. The only
                        // things that change are the icon, the description resource and the action
                        // reference.
                        ToolbarIconButton(
                            enabled = editEnabled,
                            icon = Icons.Filled.FormatBold,
                            contentDescriptionRes = Res.string.markdown_action_bold,
                            onClick = remember(controller) {
                                { controller.apply(MarkdownActions::applyBold) }
                            },
                        )
                        ToolbarIconButton(
                            enabled = editEnabled,
                            icon = Icons.Filled.FormatItalic,
                            contentDescriptionRes = Res.string.markdown_action_italic,
                            onClick = remember(controller) {
                                { controller.apply(MarkdownActions::applyItalic) }
                            },
                        )
                        ToolbarIconButton(
                            enabled = editEnabled,
                            icon = Icons.AutoMirrored.Filled.FormatListBulleted,
                            contentDescriptionRes = Res.string.markdown_action_unordered_list,
                            onClick = remember(controller) {
                                { controller.apply(MarkdownActions::applyUnorderedList) }
                            },
                        )
                        ToolbarIconButton(
                            enabled = editEnabled,
                            icon = Icons.Filled.FormatListNumbered,
                            contentDescriptionRes = Res.string.markdown_action_ordered_list,
                            onClick = remember(controller) {
                                { controller.apply(MarkdownActions::applyOrderedList) }
                            },
                        )
                        ToolbarIconButton(
                            enabled = editEnabled,
                            icon = Icons.Filled.Link,
                            contentDescriptionRes = Res.string.markdown_action_link,
                            onClick = remember(controller) {
                                { controller.apply(MarkdownActions::applyLink) }
                            },
                        )
                        // The divider action uses the same pattern as the other single-argument
                        // actions above.
                        ToolbarIconButton(
                            enabled = editEnabled,
                            icon = Icons.Filled.HorizontalRule,
                            contentDescriptionRes = Res.string.markdown_action_divider,
                            onClick = remember(controller) {
                                { controller.apply(MarkdownActions::applyDivider) }
                            },
                        )
                        // The table lambda captures the two resolved placeholder strings. For that
                        // reason they are listed as remember keys next to the controller.
                        ToolbarIconButton(
                            enabled = editEnabled,
                            icon = Icons.Filled.TableChart,
                            contentDescriptionRes = Res.string.markdown_action_table,
                            onClick = remember(controller, tableHeaderPlaceholder, tableCellPlaceholder) {
                                {
                                    // An explicit lambda is needed here because applyTable takes
                                    // the two placeholder strings in addition to the value the
                                    // controller supplies.
                                    controller.apply { tfv ->
                                        MarkdownActions.applyTable(tfv, tableHeaderPlaceholder, tableCellPlaceholder)
                                    }
                                }
                            },
                        )
                        // Putting the button and the popup in the same Box anchors the popup to
                        // the emoji button's position inside the scrolling row.
                        Box {
                            // Tapping this button only opens the picker. The text changes only
                            // when an emoji is picked.
                            ToolbarIconButton(
                                enabled = editEnabled,
                                icon = Icons.Outlined.EmojiEmotions,
                                contentDescriptionRes = Res.string.markdown_action_emoji,
                                onClick = { showEmojiPicker = true },
                            )
                            // A picked emoji is inserted through applyInsertText on the
                            // controller, just like the other edits. This code does not clear
                            // showEmojiPicker when an emoji is picked; it is cleared only by
                            // onDismissRequest.
                            EmojiPickerPopup(
                                expanded = showEmojiPicker,
                                onDismissRequest = { showEmojiPicker = false },
                                onEmojiPicked = { emoji ->
                                    controller.apply { tfv -> MarkdownActions.applyInsertText(tfv, emoji) }
                                },
                            )
                        }
                    }
                    // Overlay chevrons fade in at the edge of the scrollable
                    // toolbar row when there is more content in that
                    // direction; tapping one scrolls the row one step.
                    ScrollEdgeChevron(
                        visible = toolbarScroll.canScrollBackward,
                        icon = Icons.Filled.ChevronLeft,
                        scrimColor = toolbarBackground,
                        isStart = true,
                        onClick = {
                            scrollScope.launch { toolbarScroll.animateScrollBy(-scrollStepPx.toFloat()) }
                        },
                    )
                    // The forward chevron mirrors the back one. It sits at the end edge and
                    // scrolls by a positive step, while the back chevron scrolls by the negative
                    // of the same step.
                    ScrollEdgeChevron(
                        visible = toolbarScroll.canScrollForward,
                        icon = Icons.Filled.ChevronRight,
                        scrimColor = toolbarBackground,
                        isStart = false,
                        onClick = {
                            scrollScope.launch { toolbarScroll.animateScrollBy(scrollStepPx.toFloat()) }
                        },
                    )
                }
            }
            // weight(1f) gives the content area all the vertical space below the header row.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // The transition is keyed on selectedTab. The lambda switches on its own tab
                // parameter, so during a transition the outgoing content keeps showing its own tab
                // instead of jumping to the new one.
                AnimatedContent(targetState = selectedTab) { tab ->
                    when (tab) {
                        // The caller receives a fillMaxSize modifier and is expected to apply it
                        // to its own field.
                        MarkdownEditorTab.Write -> writeSlot(Modifier.fillMaxSize())
                        // The preview renders the value after hardenSoftLineBreaks. ifBlank swaps
                        // empty or whitespace-only results for a single space, so for example ""
                        // or "\n  " becomes " " and MarkdownPreview never receives a blank string.
                        MarkdownEditorTab.Preview -> MarkdownPreview(
                            content = hardenSoftLineBreaks(value).ifBlank { " " },
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Transparent)
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One label-tab in the [MarkdownEditorScaffold] header. Text-only. The
 * active state is signalled by the primary-color label plus a primary
 * underline drawn at the bottom edge; inactive tabs use an
 * onSurfaceVariant label with no decoration.
 *
 * Taps are wired via [clickable] with a `null` indication, so no ripple
 * is shown.
 */
@Composable
private fun InlineTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selected tab gets the primary color and any other tab gets onSurfaceVariant. The
    // underline color on the next line is read here because MaterialTheme cannot be read inside
    // the drawBehind lambda, which is not composable.
    val labelColor = if (selected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant
    val underlineColor = MaterialTheme.colorScheme.primary
    // The interaction source is remembered so clickable keeps the same source across
    // recompositions. It has no observers here, because the indication is null.
    val interactionSource = remember { MutableInteractionSource() }
    Text(
        text = label,
        modifier = Modifier
            // Don't claim focus on click.
            .focusProperties { canFocus = false }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .drawBehind {
                // Unselected tabs skip drawing entirely. drawBehind comes before padding in the
                // chain, so size here includes the 12dp and 8dp padding.
                if (selected) {
                    val stroke = 2.dp.toPx()
                    // The line is centered half a stroke above the bottom edge, so the whole
                    // stroke stays inside the bounds. For example, at density 2 the stroke is 4
                    // px, and on a 40 px tall tab y is 38, so the line covers 36 to 40.
                    val y = size.height - stroke / 2f
                    // The underline spans the full padded width of the tab, not just the width of
                    // the text.
                    drawLine(
                        color = underlineColor,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = stroke,
                    )
                }
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelLarge,
        color = labelColor,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Clip,
    )
}

/**
 * Info button at the end of the tab strip. Shows a tooltip and opens
 * [MarkdownInfoDialog] when tapped.
 */
@Composable
private fun MarkdownInfoButton() {
    // The dialog flag is local to this button. Each instance of the editor therefore opens and
    // closes its own dialog independently.
    var showDialog by remember { mutableStateOf(false) }
    val label = stringResource(Res.string.markdown_info_tooltip)
    // The tooltip and the icon's content description share the same resolved label string.
    InpTooltipView(contentDescription = label) {
        IconButton(
            onClick = { showDialog = true },
            // Keep the button out of keyboard focus traversal.
            modifier = Modifier
                .focusProperties { canFocus = false }
                .size(28.dp),
            colors = IconButtonDefaults.iconButtonColors(),
        ) {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = label,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // The dialog is only in the composition while the flag is true. Dismissing it resets the flag,
    // which removes the dialog.
    if (showDialog) {
        MarkdownInfoDialog(onDismissRequest = { showDialog = false })
    }
}

/**
 * Draws one overlay chevron inside the toolbar Box. It needs the BoxScope receiver so it can align
 * itself to the start or end edge. When visible, it shows a 36 by 32 dp gradient patch with a 28dp
 * icon button centered on it. The button calls onClick, which the caller uses to scroll the row.
 */
@Composable
private fun BoxScope.ScrollEdgeChevron(
    visible: Boolean,
    icon: ImageVector,
    scrimColor: Color,
    isStart: Boolean,
    onClick: () -> Unit,
) {
    // Gradient and chevron live in the same Box so they share the
    // [visible] gate and fade in and out together.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(if (isStart) Alignment.CenterStart else Alignment.CenterEnd),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // The opaque scrim color is at the outer edge and fades to transparent toward the row's
        // interior. The start chevron goes from scrim to transparent, and the end chevron goes the
        // other way.
        Box(
            modifier = Modifier
                .height(32.dp)
                .width(36.dp)
                .background(
                    Brush.horizontalGradient(
                        if (isStart) listOf(scrimColor, Color.Transparent)
                        else listOf(Color.Transparent, scrimColor),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The button is 28dp, which leaves a few dp of gradient visible on each side within
            // the 36dp wide patch.
            IconButton(
                onClick = onClick,
                // Keep the chevron out of keyboard focus traversal.
                modifier = Modifier
                    .focusProperties { canFocus = false }
                    .size(28.dp),
                colors = IconButtonDefaults.iconButtonColors(),
            ) {
                // The chevron icon uses the caller's arrow and the same onSurfaceVariant tint as
                // the info icon.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Small icon button used for every action in the
 * [MarkdownEditorScaffold] toolbar. Wrapped in [InpTooltipView] so each
 * button reveals its label on hover / long-press.
 */
@Composable
private fun ToolbarIconButton(
    enabled: Boolean,
    icon: ImageVector,
    contentDescriptionRes: StringResource,
    onClick: () -> Unit,
) {
    // The label is resolved once and used for both the tooltip and the icon's content description.
    val label = stringResource(contentDescriptionRes)
    InpTooltipView(contentDescription = label) {
        // When enabled is false, the IconButton ignores taps and switches to the disabled content
        // color from iconButtonColors. The 32dp size keeps every action button the same width in
        // the scrolling row.
        IconButton(
            onClick = onClick,
            enabled = enabled,
            // Keep toolbar buttons out of keyboard focus traversal.
            modifier = Modifier
                .focusProperties { canFocus = false }
                .size(32.dp),
            colors = IconButtonDefaults.iconButtonColors(),
        ) {
            // No tint is set here, so the icon takes the content color that IconButton provides.
            // That is why it dims along with the button when it is disabled.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
