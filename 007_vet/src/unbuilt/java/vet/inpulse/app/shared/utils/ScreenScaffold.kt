/*
 * Provides a shared screen frame built on a Material 3 Scaffold, plus a dialog variant that wraps
 * the same frame. ScreenScaffold creates per-screen top bar, snackbar and floating action button
 * state and exposes it to its content through composition locals. Descendants change those states
 * to set the title, actions or button, or to queue snackbar messages. A long-running effect turns
 * each queued message into a snackbar shown by the host.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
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
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.navigator.currentOrThrow
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.shared.views.lotties.InpSnackbarHost

/**
 * Defaults to null, so code reading it outside a ScreenScaffold gets no host and must handle that
 * case.
 */
val LocalSnackbarHostState =
    staticCompositionLocalOf<SnackbarHostState?> {
        null
    }

@Composable
fun ScreenScaffold(
    modifier: Modifier,
    shape: Shape = RectangleShape,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Must be provided by an ancestor; currentOrThrow fails rather than returning null.
    val windowSizeClass = LocalWindowSizeClass.currentOrThrow
    // Top corners are rounded only on Medium or Expanded widths; a Compact phone-width window
    // keeps a square bar.
    val roundTopAppBarCorners by derivedStateOf {
        windowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact
    }
    // Each scaffold owns fresh state objects, remembered so recomposition keeps the same title,
    // button and pending snackbars.
    val topBarState = rememberTopBarState()
    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarFlow = remember { AppSnackbarSenderImpl() }
    val fabState = remember { FabState() }
    // The constant key starts this collector once per composition. Because showSnackbar suspends
    // until the snackbar is dismissed, notifications are shown one after another, not stacked.
    LaunchedEffect("snackbar") {
        snackbarFlow.notifications.collect { notification ->
            snackbarHostState.showSnackbar(notification)
        }
    }

    // Content reads these locals to drive the frame. A nested scaffold provides its own values,
    // which shadow the outer ones.
    CompositionLocalProvider(
        LocalTopBarState provides topBarState,
        LocalSnackbarHostState provides snackbarHostState,
        LocalFabState provides fabState,
        LocalSnackbarSender provides snackbarFlow,
    ) {
        Scaffold(
            modifier = modifier,
            topBar = {
                if (!topBarState.hideTopBar.value) {
                    // This local modifier shadows the function parameter and applies only to the
                    // top bar.
                    val modifier = if (roundTopAppBarCorners) {
                        Modifier.clip(
                            RoundedCornerShape(
                                topStart = 8.dp,
                                topEnd = 8.dp,
                                bottomStart = 0.dp,
                                bottomEnd = 0.dp,
                            ),
                        )
                    } else {
                        Modifier
                    }

                    TopAppBar(
                        title = { Text(topBarState.title.value) },
                        modifier = modifier,
                        navigationIcon = topBarState.navigationIcon.value,
                        actions = topBarState.actions.value,
                    )
                }
            },
            snackbarHost = {
                InpSnackbarHost(snackbarHostState)
            },
            floatingActionButton = { fabState.fab.value?.invoke() },
            containerColor = MaterialTheme.colorScheme.surface,
        ) { paddingValues ->
            Surface(
                modifier = Modifier.padding(
                    start = paddingValues.calculateStartPadding(LayoutDirection.Ltr),
                    top = paddingValues.calculateTopPadding(),
                    end = paddingValues.calculateEndPadding(LayoutDirection.Ltr),
                ),
                shape = shape,
            ) {
                // The surface applies start, top and end insets but not the bottom one. The full
                // padding values are passed on so content can handle the bottom inset itself.
                content(paddingValues)
            }
        }
    }
}

@Composable
fun DialogScreenScaffold(
    onDismissRequest: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    // The dialog gets its own scaffold and state, so its snackbars and top bar stay separate from
    // the screen beneath. It is sized to 80% of the available height and full width.
    Dialog(onDismissRequest = onDismissRequest) {
        ScreenScaffold(
            modifier = Modifier
                .fillMaxHeight(0.8f)
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.medium),
            content = content,
        )
    }
}
