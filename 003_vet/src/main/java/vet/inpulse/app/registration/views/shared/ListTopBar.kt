/*
 * Renders a rounded search field with a leading drawer/back button, a clear button, an optional
 * trailing slot and an animated panel beneath it. The caller owns the text: a local TextFieldValue
 * is rebuilt whenever the text parameter changes, edits update that value, and a LaunchedEffect
 * sends every new value back through onTextChanged. The cursor index is stored outside that value
 * so the caret survives this round trip. requestFocusIfNotMobile is a separate focus helper that
 * acts only on desktop.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clear_icon_description
import zalnenex.app.generated.resources.search_icon_description
import org.jetbrains.compose.resources.stringResource
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import vet.inpulse.app.canShowMasterDetail
import vet.inpulse.app.LocalDrawerState
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Meant as AnimatedContent content: the Boolean target state picks the Menu icon when true and the
 * Search icon otherwise, with the same content description in both states.
 */
val listTopBarMenuIcon: @Composable AnimatedContentScope.(Boolean) -> Unit = { showMenuButton ->
    Icon(
        imageVector = if (showMenuButton) Icons.Filled.Menu else Icons.Filled.Search,
        contentDescription = stringResource(Res.string.search_icon_description),
    )
}

/**
 * Plain clear icon for a caller's trailing slot; it has no click handling of its own.
 */
val listTopBarClearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Clear,
        contentDescription = stringResource(Res.string.clear_icon_description),
    )
}

/**
 * The focusRequester and onKeyEvent defaults are remembered so recompositions reuse the same
 * instances; the default key handler returns false, which passes every key on to the field.
 */
@Composable
fun ListTopBar(
    modifier: Modifier = Modifier.fillMaxWidth(),
    text: String,
    placeHolder: String,
    leadingIconIsMenu: Boolean = false,
    openSupportPanel: Boolean = false,
    focusRequester: FocusRequester = remember { FocusRequester() },
    onTextChanged: (String) -> Unit,
    onKeyEvent: (KeyEvent) -> Boolean = remember { { _: KeyEvent -> false } },
    trailingIcon: (@Composable () -> Unit)? = null,
    supportPanel: (@Composable () -> Unit)? = null,
) {
    val drawerState = LocalDrawerState.current
    val scope = rememberCoroutineScope()

    val windowSizeClass = LocalWindowSizeClass.currentOrThrow
    val canShowMasterDetailPane = canShowMasterDetail()
    // True for compact widths, when master-detail cannot be shown, or when the caller forces it.
    // For example, a medium-width window with master-detail available and leadingIconIsMenu false
    // gives false, so the back arrow appears.
    val showNavigationDrawerMenuButton by remember(windowSizeClass) {
        derivedStateOf {
            windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact ||
                    !canShowMasterDetailPane || leadingIconIsMenu
        }
    }

    // Starts at the end of the initial text and sits outside the text-keyed state, so it persists
    // when the parent passes new text.
    var currentCursorIndex by remember { mutableStateOf(text.length) }

    // Rebuilt whenever the caller supplies a different string, with a collapsed caret placed at
    // the last recorded cursor index.
    var textFieldValue by remember(text) {
        mutableStateOf(TextFieldValue(text = text, selection = TextRange(currentCursorIndex)))
    }

    // track the cursor index and forward the text on every change
    LaunchedEffect(textFieldValue) {
        // This also runs after each rebuild from a new text parameter, so onTextChanged receives
        // the caller's own text back as well as the user's edits.
        currentCursorIndex = textFieldValue.selection.start
        onTextChanged(textFieldValue.text)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // search bar
        OutlinedTextField(
            value = textFieldValue.text,
            onValueChange = { newText: String ->
                // build a range based on the cursor position
                textFieldValue = textFieldValue.copy(
                    text = newText,
                    selection = currentTextRange(textFieldValue, text) ?: TextRange(currentCursorIndex)
                )
            },
            modifier = Modifier.fillMaxWidth()
                .padding(8.dp)
                .onPreviewKeyEvent(onKeyEvent)
                .testTag("searchTextFieldTestTag")
                .focusRequester(focusRequester),
            placeholder = {
                Text(placeHolder)
            },
            leadingIcon = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Opens the drawer only in the menu state and only if a drawer state is
                    // provided; open() suspends for its animation, which is why it runs in the
                    // coroutine scope. In the back-arrow state this click does nothing here.
                    IconButton(
                        onClick = {
                            if (showNavigationDrawerMenuButton) {
                                drawerState?.let {
                                    scope.launch {
                                        it.open()
                                    }
                                }
                            }
                        },
                        modifier = Modifier.testTag("navRailButton")
                    ) {
                        // Animates the swap between the menu and back-arrow icons.
                        AnimatedContent(
                            targetState = showNavigationDrawerMenuButton,
                        ) { isMenu ->
                            if (isMenu) {
                                Icon(Icons.Rounded.Menu, null)
                            } else {
                                Icon(Icons.AutoMirrored.Rounded.ArrowBack, null)
                            }
                        }
                    }
                }
            },
            trailingIcon = {
                Row (verticalAlignment = Alignment.CenterVertically) {
                    // Visibility follows the text parameter, not the local field value. Clearing
                    // only calls onTextChanged(""); the field empties once the caller passes the
                    // empty string back and the value is rebuilt.
                    AnimatedVisibility(
                        visible = text.isNotEmpty(),
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        IconButton(
                            onClick = { onTextChanged("") },
                            modifier = Modifier.testTag("clearSearchButtonTestTag")
                        ) {
                            Icon(Icons.Rounded.Clear, null)
                        }
                    }
                    // Fades the caller's slot in or out as it becomes non-null; a null slot
                    // renders nothing.
                    AnimatedVisibility(visible = trailingIcon != null) {
                        trailingIcon?.invoke()
                    }
                }
            },
            singleLine = true,
            shape = CircleShape,
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
            )
        )

        // Fades and expands the panel in when openSupportPanel turns true and collapses it when
        // false; an open state with no supportPanel renders empty.
        AnimatedContent(
            targetState = openSupportPanel,
            transitionSpec = {
                (fadeIn() + expandVertically()) togetherWith (fadeOut() + shrinkVertically())
            },
            content = { isOpen ->
                if (isOpen) {
                    supportPanel?.invoke()
                }
            }
        )
    }
}

/**
 * Requests focus only when the native platform is Desktop; on any other platform the call does
 * nothing.
 */
fun FocusRequester.requestFocusIfNotMobile() {
    if (NativePlatform.current is KotlinPlatform.Desktop) {
        requestFocus()
    }
}

/**
 * Returns the word span around a collapsed caret, or null for a real selection, in which case
 * ListTopBar falls back to the stored cursor index. ListTopBar passes the value from before the
 * edit together with the current text parameter. The scan stops leftward at a space or newline and
 * rightward at a space, newline or tab. Example: text "dog cat" with the caret at 5 walks start
 * back to 4 and end forward to 7, giving TextRange(4, 7) over "cat".
 */
private fun currentTextRange(textFieldValue: TextFieldValue, text: String): TextRange? {
    if (!textFieldValue.selection.collapsed) {
        return null
    }

    val cursor = textFieldValue.selection.start

    var start = cursor
    while (start > 0 && text[start - 1] != ' ' && text[start - 1] != '\n') {
        start--
    }

    var end = cursor
    while (end < text.length && text[end] != ' ' && text[end] != '\n' && text[end] != '\t') {
        end++
    }
    return TextRange(start, end)
}
