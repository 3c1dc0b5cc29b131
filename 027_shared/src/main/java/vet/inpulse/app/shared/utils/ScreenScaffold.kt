/*
 * Provides a screen frame that pairs a Material 3 Scaffold with per-screen top bar, floating
 * action button and snackbar state. ScreenScaffold creates those state holders once, exposes them
 * to nested content through composition locals, and draws the top bar and FAB from whatever that
 * content puts into them. Snackbar requests arrive as a flow from the sender and go to the host
 * state one at a time. DialogScreenScaffold places the same frame inside a dialog.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.shared.views.lotties.InpSnackbarHost
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.window.Dialog

@Composable
fun ScreenScaffold(
    modifier: Modifier,
    shape: Shape = RectangleShape,
    content: @Composable (PaddingValues) -> Unit
) {
    val windowSizeClass = LocalWindowSizeClass.currentOrThrow
    // The top bar's top corners are rounded only when the window width class is not Compact.
    val roundTopAppBarCorners by derivedStateOf { windowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact }

    // Each holder is remembered, so nested screens writing to it keep their values across
    // recompositions of this scaffold.
    val topBarState = rememberTopBarState()
    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarSender = remember { AppSnackbarSenderImpl() }
    val fabState = remember { FabState() }

    // The constant key starts this collector once and keeps it for as long as the scaffold stays
    // composed. showSnackbar suspends until the snackbar closes, so the next notification is
    // handled only after the current one finishes.
    LaunchedEffect("snackbar") {
        snackbarSender.notifications.collect { content ->
            when (snackbarHostState.showSnackbar(content.snackbarVisuals)) {
                // onAction is nullable, so a snackbar whose action has no handler just closes;
                // onDismiss is always called on dismissal.
                SnackbarResult.ActionPerformed -> content.onAction?.invoke()
                SnackbarResult.Dismissed -> content.onDismiss()
            }
        }
    }

    // Only descendants of this provider see these holders, so the top bar, FAB and snackbar calls
    // from content must come from inside this scaffold.
    CompositionLocalProvider(
        LocalTopBarState provides topBarState,
        LocalSnackbarHostState provides snackbarHostState,
        LocalFabState provides fabState,
        LocalSnackbarSender provides snackbarSender
    ) {
        // Zero insets stop Scaffold from adding system-bar padding, so paddingValues reflect only
        // its own bars.
        val contentWindowInsets = WindowInsets(0, 0, 0, 0)
        Scaffold(
            modifier = modifier,
            topBar = {
                if (!topBarState.hideTopBar.value) {
                    TopAppBar(
                        title = {
                            Text(text = topBarState.title.value)
                        },
                        modifier = if (roundTopAppBarCorners) Modifier.clip(
                            RoundedCornerShape(
                                topStart = 8.dp, topEnd = 8.dp,
                                bottomStart = 0.dp, bottomEnd = 0.dp,
                            )
                        ) else Modifier,
                        navigationIcon = topBarState.navigationIcon.value,
                        actions = topBarState.actions.value
                    )

                }
            },
            snackbarHost = {
                InpSnackbarHost(snackbarHostState)
            },
            floatingActionButton = {
                fabState.fab.value?.invoke()
            },
            containerColor = MaterialTheme.colorScheme.surface,
            contentWindowInsets = contentWindowInsets
        ) { paddingValues ->
            Surface(
                modifier = Modifier.padding(
                    start = paddingValues.calculateStartPadding(LayoutDirection.Ltr),
                    top = paddingValues.calculateTopPadding(),
                    end = paddingValues.calculateEndPadding(LayoutDirection.Ltr)
                ),
                shape = shape
            ) {
                // The Surface applies only the start, top and end padding, with start and end
                // resolved as left-to-right. Content receives the full paddingValues and must
                // handle the bottom edge itself.
                content(paddingValues)
            }
        }
    }
}

/**
 * Defaults to null, so a read outside ScreenScaffold gets null rather than an error.
 */
val LocalSnackbarHostState = staticCompositionLocalOf<SnackbarHostState?> { null }

@Composable
fun DialogScreenScaffold(
    onDismissRequest: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    Dialog(onDismissRequest = onDismissRequest) {
        // The frame takes 80% of the dialog's available height and full width, clipped to the
        // theme's medium shape.
        ScreenScaffold(
            modifier = Modifier
                .fillMaxHeight(0.8f)
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.medium),
            content = content,
        )
    }
}
