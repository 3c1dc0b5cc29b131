/*
 * Renders an outlined text field that offers completions from a phrase bank. The suggestions show
 * either in a popup under the field or in an animated list beside it. Edits pass through
 * myOnValueChange, which keeps selection and composition locally and forwards only the text; the
 * caller's new value comes back as value, and isInternalChange tells the value effect whether to
 * keep the cursor. getCurrentPhraseInfo finds the word or tag being typed, autoCompleteState
 * filters the bank against it, and preview key handling plus completeSuggestion let the user pick
 * one and splice it into the text.
 */
package vet.inpulse.app.analysis.ecg.views.utils

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.automirrored.filled.KeyboardTab
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.for_completion
import zalnenex.app.generated.resources.navigate
import zalnenex.app.generated.resources.or_enter
import zalnenex.app.generated.resources.tab
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.shared.utils.normalize

@Composable
fun PhraseBankInlineAutoCompleteTextField(
    modifier: Modifier,
    value: String?,
    matchPhrases: List<PhraseBankItem>,
    label: String,
    isError: Boolean,
    maxLines: Int,
    singleLine: Boolean,
    textFieldColors: TextFieldColors,
    trailingIcon: @Composable () -> Unit,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    showSideBySideSuggestions: Boolean = false,
    ) {
    val density = LocalDensity.current
    // Measured width of the text field in dp, written by onGloballyPositioned; the 100.dp start
    // only lasts until the first layout and sizes the popup in the dropdown layout.
    var totalWidth by remember { mutableStateOf(100.dp) }

    // Starts with the cursor after the initial text; a null value counts as empty, so the cursor
    // starts at 0.
    var selection by remember { mutableStateOf(TextRange(value?.length ?: 0)) }
    // IME composing region, kept here because the caller only receives a String and could not hand
    // it back.
    var composition: TextRange? by remember { mutableStateOf(null) }
    // Index into autoCompleteState.suggestions of the highlighted entry, moved by the arrow keys
    // and restarted at 0 when the list changes.
    var selectedSuggestionIndex by remember { mutableStateOf(0) }
    var lastChangeType by remember { mutableStateOf(TextFieldChangeType.Idle) }
    // While true the state carries no active phrase. It is set by Escape, dismiss and completion,
    // and cleared by the next non-composing edit or by regaining focus.
    var suggestionsCancelled by remember { mutableStateOf(false) }
    // Set just before forwarding our own edit so the value effect keeps the selection; the effect
    // clears it on the next value change.
    var isInternalChange by remember { mutableStateOf(false) }
    // Last known focus, compared in onFocusChanged to spot the moment focus is gained.
    var isFocused by remember { mutableStateOf(false) }

    // A value coming from outside moves the cursor to the end; own edits keep the current selection
    LaunchedEffect(value) {
        val len = value?.length ?: 0
        if (!isInternalChange) { selection = TextRange(len) }
        isInternalChange = false
        // Clamps a kept composing region to the new length, e.g. region 3..7 with a new value of
        // length 5 becomes 3..5, so the TextFieldValue never points past the text.
        composition = composition?.let { TextRange(it.start.coerceIn(0, len), it.end.coerceIn(0, len)) }
    }

    // Rebuilt whenever value, selection or composition changes, so a cursor move stored in
    // selection shows up even when the caller's value stays the same.
    val textFieldValue = remember(value, selection, composition) {
        derivedStateOf { TextFieldValue(value ?: "", selection, composition) }
    }

    // True while the IME is composing; completion and key interception both back off then so they
    // do not break input in progress.
    val isComposing by remember(textFieldValue.value) { derivedStateOf { textFieldValue.value.composition != null } }

    // Stores selection and composition first, so the next textFieldValue carries them even when
    // only the cursor moved. lastChangeType compares against the value shown before this change.
    // The caller is called only when the text actually differs.
    fun myOnValueChange(newValue: TextFieldValue) {
        selection = newValue.selection
        composition = newValue.composition
        lastChangeType = extractDifference(textFieldValue.value, newValue)
        when {
            newValue.composition != null -> {
                isInternalChange = true
                if (value != newValue.text) onValueChange(newValue.text)
            }

            // The first non-composing change after a cancel re-enables suggestions, so closing the
            // list lasts only until the user types or moves the cursor again.
            suggestionsCancelled -> {
                suggestionsCancelled = false
                if (value != newValue.text) {
                    isInternalChange = true
                    onValueChange(newValue.text)
                }
            }

            else -> {
                if (value != newValue.text) {
                    isInternalChange = true
                    onValueChange(newValue.text)
                }
            }
        }
    }

    // Tag without the leading ':', or null when the item has no usable tag
    fun PhraseBankItem.tagRaw(): String? =
        when (this) {
            is PhraseBankItem.V1 -> tag
            is PhraseBankItem.V2 -> tag
        }?.removePrefix(":")?.takeIf { it.isNotBlank() }

    // Recomputed whenever any keyed input changes. A cancelled state, no active phrase, or one
    // shorter than 2 characters produces a state with only the change type and index. So a lone
    // ':' or a single letter opens nothing, while ':a' or 'he' can.
    val autoCompleteState by remember(
        textFieldValue.value, matchPhrases, suggestionsCancelled,
        lastChangeType, selectedSuggestionIndex,
        isFocused
    ) {
        derivedStateOf {
            when {
                suggestionsCancelled              -> AutoCompleteState(changeType = lastChangeType, selectedIndex = selectedSuggestionIndex)
                else -> {
                    val activePhrase = getCurrentPhraseInfo(textFieldValue.value, matchPhrases)
                    if (activePhrase == null || activePhrase.text.length < 2) {
                        AutoCompleteState(changeType = lastChangeType, selectedIndex = selectedSuggestionIndex)
                    } else when (activePhrase.type) {
                        CompletionType.TAG -> {
                            // Drops the ':' so that typing ':ab' compares 'ab' against tags, which
                            // tagRaw has already stripped of their own ':'.
                            val keyword = activePhrase.text.drop(1)
                            val filtered = if (keyword.isBlank()) {
                                matchPhrases.filter { it.tagRaw() != null }
                            } else {
                                val keyNorm = keyword.normalize()
                                matchPhrases.filter {
                                    it.tagRaw()?.normalize()?.startsWith(keyNorm, ignoreCase = true) == true
                                }
                            }
                            AutoCompleteState(activePhrase, filtered, lastChangeType, selectedSuggestionIndex)
                        }
                        CompletionType.PHRASE -> {
                            // range.end is the cursor, so this is everything the user has after
                            // the caret.
                            val textAfterCursor = textFieldValue.value.text
                                .substring(activePhrase.range.end.coerceIn(0, textFieldValue.value.text.length))
                            val firstCharAfterCursor = textAfterCursor.firstOrNull()
                            // A cursor inside a word, e.g. 'hea|rt', gets an empty list rather
                            // than completing over the rest of the word.
                            if (firstCharAfterCursor != null && !firstCharAfterCursor.isWhitespace()) {
                                AutoCompleteState(activePhrase, emptyList(), lastChangeType, selectedSuggestionIndex)
                            } else {
                                // Keeps bank phrases that start with the typed text and are
                                // strictly longer, so a phrase that is already typed in full is
                                // not offered again.
                                val rawFiltered =  matchPhrases.filter {
                                    it.phrase.normalize().startsWith(activePhrase.text.normalize(), ignoreCase = true) &&
                                    it.phrase.length > activePhrase.text.length
                                }
                                AutoCompleteState(
                                    activePhrase = activePhrase,
                                    // Skip phrases whose remainder is already written after the cursor
                                    suggestions  = rawFiltered.filterNot { suggestion ->
                                         val typedPart = suggestion.phrase.substring(
                                             activePhrase.text.length.coerceIn(0, suggestion.phrase.length)
                                        )
                                         // Example: typed 'heart', suggestion 'heart rate',
                                         // remainder ' rate'. If the text after the cursor is '
                                         // rate is normal', the suggestion is dropped.
                                         textAfterCursor.startsWith(typedPart, ignoreCase = true)
                                    },
                                    changeType = lastChangeType,
                                    selectedIndex = selectedSuggestionIndex
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // A disabled field never shows the list, whatever the state computes.
    val isDropdownVisible = remember(autoCompleteState, enabled) {
        derivedStateOf { enabled && autoCompleteState.isDropdownVisible }
    }

    // Replaces the active range with the phrase plus one space and puts the cursor after that
    // space. Example: 'the hea' with range 4..7 and phrase 'heart rate' becomes 'the heart rate '
    // with the cursor at 4+10+1=15. With no active phrase it inserts at the cursor. The cancel and
    // internal flags make the list close and keep this cursor when the new value returns.
    fun completeSuggestion(chosenPhrase: PhraseBankItem) {
        if (isComposing) return
        val range = autoCompleteState.activePhrase?.range ?: TextRange(
            textFieldValue.value.selection.start, textFieldValue.value.selection.start
        )
        val oldText = textFieldValue.value.text
        val start = range.start.coerceIn(0, oldText.length)
        val end   = range.end.coerceIn(0, oldText.length)
        val newText = buildString {
            append(oldText.substring(0, start))
            append(chosenPhrase.phrase)

            append(" ")

            append(oldText.substring(end))
        }
        val newCursorPosition = (start + chosenPhrase.phrase.length + 1)
            .coerceIn(0, newText.length)
        selection = TextRange(newCursorPosition)
        composition = null
        isInternalChange = true
        suggestionsCancelled = true
        onValueChange(newText)
    }

    val lazyListState = rememberLazyListState()
    // Puts the highlight back on the first entry each time the filtered list changes.
    LaunchedEffect(autoCompleteState.suggestions) { selectedSuggestionIndex = 0 }
    // Scrolls the highlighted entry into view only while the list is shown and the index is inside
    // the current list.
    LaunchedEffect(selectedSuggestionIndex, isDropdownVisible.value) {
        if (isDropdownVisible.value && selectedSuggestionIndex in autoCompleteState.suggestions.indices) {
            lazyListState.animateScrollToItem(selectedSuggestionIndex)
        }
    }

    // Runs before the text field sees the key, so returning true keeps Enter, Tab and the arrows
    // from editing text or moving focus. Only KeyDown is handled, so each press acts once.
    val onPreviewKeyEvent = Modifier.onPreviewKeyEvent { event ->
        if (isComposing) return@onPreviewKeyEvent false
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        val suggestions = autoCompleteState.suggestions

        // Escape closes suggestions whenever there are any, even if the list is not visible; with
        // none it falls through to the field.
        if (event.key == Key.Escape && suggestions.isNotEmpty()) {
            suggestionsCancelled = true
            return@onPreviewKeyEvent true
        }
        if (isDropdownVisible.value) {
            when (event.key) {
                Key.DirectionDown -> if (suggestions.isNotEmpty()) {
                    // Wraps around: with 3 items, Down from 2 gives (2+1)%3 = 0.
                    selectedSuggestionIndex = (selectedSuggestionIndex + 1) % suggestions.size; return@onPreviewKeyEvent true
                }
                Key.DirectionUp   -> if (suggestions.isNotEmpty()) {
                    // Adding size before the modulo keeps it non-negative: Up from 0 with 3 items
                    // gives (0-1+3)%3 = 2.
                    selectedSuggestionIndex = (selectedSuggestionIndex - 1 + suggestions.size) % suggestions.size; return@onPreviewKeyEvent true
                }
                Key.Enter, Key.Tab -> {
                    // Completes the highlighted entry if the index is valid and always consumes
                    // the key, so no newline or tab reaches the field while the list is open.
                    suggestions.getOrNull(selectedSuggestionIndex)?.let { completeSuggestion(it) }; suggestionsCancelled = true; return@onPreviewKeyEvent true
                }
                Key.Escape -> { suggestionsCancelled = true; return@onPreviewKeyEvent true }
            }
        }
        // Every other key goes on to the text field.
        false
    }

    // List shared by both layouts; the click, the highlight and scrolling all go through the same
    // lazyListState and completeSuggestion. The key legend header is added only when showLegends
    // is true.
    @Composable
    fun SuggestionListView(
        listModifier: Modifier,
        showLegends: Boolean,
    ) {
        LazyColumn(
            modifier = listModifier,
            state = lazyListState
        ) {

            if(showLegends) {
                item {
                    DropdownLegendsHeader()
                }
            }

            itemsIndexed(autoCompleteState.suggestions) { index, suggestion ->
                DropdownMenuItem(
                    text = { Text(suggestion.phrase) },
                    onClick = { completeSuggestion(suggestion) },
                    modifier = if (index == selectedSuggestionIndex) {
                        Modifier.background(MaterialTheme.colorScheme.secondaryContainer)
                    } else {
                        Modifier
                    },
                )
            }
        }
    }

    // Side-by-side layout: the field takes the remaining width and a 350dp list slides in next to
    // it. The else branch uses a popup instead.
    if (showSideBySideSuggestions) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedTextField(
                value = textFieldValue.value,
                onValueChange = ::myOnValueChange,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .onGloballyPositioned { coordinates -> totalWidth = with(density) { coordinates.size.width.toDp() } }
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused && !isFocused) suggestionsCancelled = false
                        isFocused = focusState.isFocused
                    }
                    .then(onPreviewKeyEvent),
                enabled = enabled,
                label = { Text(label) },
                trailingIcon = trailingIcon,
                isError = isError,
                visualTransformation = VisualTransformation.None,
                singleLine = singleLine,
                maxLines = maxLines,
                colors = textFieldColors,
            )

            AnimatedVisibility(
                visible = isDropdownVisible.value,
                enter = fadeIn() + expandHorizontally(),
                exit = fadeOut() + shrinkHorizontally()
            ) {
                SuggestionListView(
                    Modifier
                        .width(350.dp)
                        .fillMaxHeight()
                        .shadow(8.dp, shape = MaterialTheme.shapes.medium)
                        .clip(MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.surface),
                    false
                )
            }
        }
    } else {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            OutlinedTextField(
                value = textFieldValue.value,
                onValueChange = ::myOnValueChange,
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { coordinates -> totalWidth = with(density) { coordinates.size.width.toDp() } }
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused && !isFocused) suggestionsCancelled = false
                        isFocused = focusState.isFocused
                    }
                    .then(onPreviewKeyEvent),
                enabled = enabled,
                label = { Text(label) },
                trailingIcon = trailingIcon,
                isError = isError,
                visualTransformation = VisualTransformation.None,
                singleLine = singleLine,
                maxLines = maxLines,
                colors = textFieldColors,
            )

            // The popup is not focusable, so the text field keeps focus and keeps getting key
            // events while the menu is open. Tapping outside marks suggestions as cancelled.
            DropdownMenu(
                modifier = Modifier.width(totalWidth),
                expanded = isDropdownVisible.value,
                onDismissRequest = { suggestionsCancelled = true },
                properties = PopupProperties(focusable = false)
            ) {
                // Fixed 280dp height and the field's measured width, with the key legend row shown
                // above the entries.
                SuggestionListView(
                    Modifier
                        .height(280.dp)
                        .width(totalWidth)
                        .background(MaterialTheme.colorScheme.surface),
                    true
                )
            }
        }
    }
}

/**
 * Hint row: arrow icons beside the navigate text, then the Tab and Enter hints with their icons.
 * The icons have null descriptions, so the text carries the meaning for accessibility.
 */
@Composable
private fun DropdownLegendsHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val supportColor = MaterialTheme.colorScheme.outline

        Row(
            modifier = Modifier.padding(end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.KeyboardArrowUp, contentDescription = null, tint = supportColor)
            Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = supportColor)
            Text(
                text = stringResource(Res.string.navigate),
                color = supportColor,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(Res.string.tab),
                color = supportColor,
                style = MaterialTheme.typography.bodySmall
            )
            Icon(Icons.AutoMirrored.Filled.KeyboardTab, contentDescription = null, tint = supportColor)
            Text(
                text = stringResource(Res.string.or_enter),
                color = supportColor,
                style = MaterialTheme.typography.bodySmall
            )
            Icon(Icons.AutoMirrored.Filled.KeyboardReturn, contentDescription = null, tint = supportColor)
            Text(
                text = stringResource(Res.string.for_completion),
                color = supportColor,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// Scans back from the cursor to the start of the line; a word starting with ':' is a tag lookup,
// otherwise the longest candidate that still prefixes a bank phrase wins
private fun getCurrentPhraseInfo(
    textValue: TextFieldValue,
    phraseBank: List<PhraseBankItem>
): ActivePhraseInfo? {
    // A range selection gives no completion; only a plain caret has a word to complete.
    if (!textValue.selection.collapsed) return null
    val cursor = textValue.selection.start.coerceIn(0, textValue.text.length)
    val text = textValue.text

    var bestMatch: ActivePhraseInfo? = null

    // Runs down to -1 so the start of the text acts as a boundary, like whitespace. Example: 'the
    // hea|' with bank phrases 'heart rate' and 'the heart'. At the space, 'hea' matches; at the
    // start, 'the hea' matches too and replaces it, so the longer candidate is returned.
    for (i in cursor - 1 downTo -1) {
        val isStartOfText = i < 0
        val isNewline = if (isStartOfText) false else text[i] == '\n'
        val isSeparator = if (isStartOfText) false else text[i].isWhitespace()

        if (isStartOfText || isNewline || isSeparator) {
            // The coercion covers i = -1, where the candidate begins at index 0.
            val candidateText = text.substring((i + 1).coerceIn(0, cursor), cursor)

            // A tag is checked only at a boundary, so ':' must start a word. 'x :ab|' gives tag
            // ':ab' at once, with no phrase lookup.
            if (candidateText.startsWith(":")) {
                return ActivePhraseInfo(candidateText, TextRange(i + 1, cursor), CompletionType.TAG)
            }

            // A blank candidate happens when the caret follows whitespace. The scan continues past
            // spaces, so 'heart |' can still match 'heart rate' at the earlier boundary, but it
            // stops at a newline or the start of the text.
            if (candidateText.isBlank()) {
                if (isNewline || isStartOfText) return bestMatch
            } else {
                val possibleMatch = phraseBank.any { entry ->
                        entry.phrase.normalize().startsWith(candidateText.normalize(), ignoreCase = true) &&
                            entry.phrase.length > candidateText.length
                    }

                if (possibleMatch) {
                    bestMatch = ActivePhraseInfo(candidateText, TextRange(i+1, cursor), CompletionType.PHRASE)
                }

                // Reaching a line start ends the scan, so matching never crosses a newline.
                if (isNewline || isStartOfText) return bestMatch
            }
        }
    }
    return bestMatch
}

/**
 * Classifies the change by text equality and then length alone: 'abc' to 'ab' is a deletion, 'ab'
 * to 'abc' an insertion, and 'abc' to 'abd' a replacement. Equal text with a moved selection
 * counts as a cursor move.
 */
fun extractDifference(old: TextFieldValue, new: TextFieldValue): TextFieldChangeType {
    if (old.text == new.text)
        return if (old.selection != new.selection) TextFieldChangeType.CursorMoved else TextFieldChangeType.Idle
    if (old.text.length > new.text.length)
        return TextFieldChangeType.TextDeleted
    if (new.text.length > old.text.length)
        return TextFieldChangeType.TextInserted
    return TextFieldChangeType.TextReplaced
}
