package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

const val DIALOG = "DIALOG"

/**
 * A composable for implementing a navigated dialog with optional fixed content.
 *
 * This composable facilitates the display of a dialog with a navigator to manage screens within the dialog.
 * It provides the flexibility to display a fixed screen alongside the dialog content if provided.
 *
 * @param firstNavigatedScreen The initial screen to navigate to when the dialog is opened.
 * @param fixedScreen An optional screen to display alongside the dialog content.
 * @param dialogModifier The modifier to be applied to the dialog.
 */
@Composable
fun NavigatedDialog(
    firstNavigatedScreen: Screen,
    fixedScreen: Screen? = null,
    dialogModifier: Modifier = Modifier
) {
    // The navigator starts on EmptyScreen so the dialog stays hidden until the first real screen
    // is pushed; popping back to EmptyScreen later closes it.
    Navigator(EmptyScreen, key = DIALOG) { navigator ->
        val firstTime = remember { mutableStateOf(true) }
        // The flag guards against pushing the first screen a second time if the effect restarts
        // with the same remembered state.
        LaunchedEffect(navigator) {
            if (firstTime.value) {
                navigator.push(firstNavigatedScreen)
                firstTime.value = false
            }
        }

        if (navigator.lastItem !is EmptyScreen) {
            // An empty onDismissRequest means taps outside and back presses never close the dialog
            // by themselves; closing goes through the navigator.
            Dialog(onDismissRequest = { }, properties = DialogProperties(
                dismissOnBackPress = true,
                usePlatformDefaultWidth = false
            )
            ) {
                Row(
                    modifier = dialogModifier.clip(MaterialTheme.shapes.medium)
                        .fillMaxWidth(0.8f).fillMaxHeight(0.8f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    if (fixedScreen != null) {
                        // With a fixed screen, each pane gets half the row width, e.g. 40% of the
                        // window each at 0.8 total width.
                        Box(modifier = Modifier.weight(0.5f), contentAlignment = Alignment.TopStart) {
                            navigator.lastItem.Content()
                        }
                        Box(modifier = Modifier.weight(0.5f), contentAlignment = Alignment.TopStart) {
                            fixedScreen.Content()
                        }
                    } else {
                        navigator.lastItem.Content()
                    }
                }
            }
        } else {
            dismissDialog(navigator, firstTime)
        }
    }
}

/** Closes the dialog once its navigator has been emptied after the first screen was shown. */
private fun dismissDialog(navigator: Navigator, firstTime: MutableState<Boolean>) {
    // firstTime is still true on the very first composition, before the effect has pushed the
    // initial screen; without this guard the dialog would close itself before opening.
    if (!firstTime.value) {
        // Pops the screen that hosts this dialog from the enclosing navigator, so the dialog
        // leaves the composition instead of reopening.
        navigator.parent?.pop()
        navigator.popAll()
    }
}
