/*
 * Builds a Material 3 Scaffold whose top bar, snackbar host and floating action button are driven
 * by state objects created here. Those objects are handed to descendants through composition
 * locals, so nested screens can set the title, actions or FAB and send snackbars. Notifications
 * from the sender are collected in one effect and shown on the host state, replacing any visible
 * snackbar.
 */
package vet.inpulse.app.shared.utils

import android.util.Log
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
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
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.shared.views.lotties.InpSnackbarHost

/**
 * Defaults to null, so readers outside a ScreenScaffold must handle a missing host state.
 */
val LocalSnackbarHostState =
	staticCompositionLocalOf<SnackbarHostState?> { null }

@Composable
fun ScreenScaffold(
	modifier: Modifier,
	shape: Shape = RectangleShape,
	content: @Composable (PaddingValues) -> Unit
) {
	val windowSizeClass = localWindowSizeClass.currentOrThrow
	// The corners are rounded only when the width class is Medium or Expanded, not on Compact.
	val roundTopAppBarCorners by derivedStateOf {
		windowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact
	}
	val topBarState = rememberTopBarState()
	val snackbarHostState = remember { SnackbarHostState() }
	val snackbarFlow = remember { AppSnackbarSenderImpl() }

	val fabState = remember { FabState() }

	// The key is a constant, so the collector starts once per entry into composition and is not
	// restarted on recomposition.
	LaunchedEffect(key1 = "snackbar") {
		snackbarFlow.notifications.collect {
			// The current snackbar is dismissed first so a new notification replaces it rather
			// than queuing behind it.
			snackbarHostState.currentSnackbarData?.dismiss()

			// A failure is logged inside the collect lambda, so one bad notification does not end
			// collection.
			try {
				SnackbarCollector(snackbarHostState).emit(it)
			} catch (e: Exception) {
				Log.e("AppSnackbarFlow", "snackbarFlow.collect", e)
			}
		}
	}
	// These providers must wrap the Scaffold so that its slots and the content can read the states
	// built above.
	CompositionLocalProvider(
		localTopBarState provides topBarState,
		LocalSnackbarHostState provides snackbarHostState,
		localFabState provides fabState,
		localSnackbarSender provides snackbarFlow
	) {
		Scaffold(
			modifier = modifier,
			topBar = {
				if (!topBarState.hideTopBar.value) {
					TopAppBar(
						title = { Text(topBarState.title.value) },
						modifier = Modifier.let { if (roundTopAppBarCorners) it.clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)) else it },
						navigationIcon = topBarState.navigationIcon.value,
						actions = topBarState.actions.value,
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
		) { innerPadding ->
			Surface(
				modifier = Modifier.padding(
					start = innerPadding.calculateStartPadding(LayoutDirection.Ltr),
					top = innerPadding.calculateTopPadding(),
					end = innerPadding.calculateEndPadding(LayoutDirection.Ltr),
				),
				shape = shape,
			) {
				content(innerPadding)
			}
		}
	}
}
