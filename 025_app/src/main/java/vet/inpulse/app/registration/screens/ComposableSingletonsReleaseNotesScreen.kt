/*
 * Supplies fixed composable lambdas for the release-notes screen: a localized title, a web icon
 * and a renderer for markdown that loaded successfully. Each is a top-level value, so the same
 * instance is reused wherever it is passed as a slot.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Web
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.mikepenz.markdown.compose.LazyMarkdownSuccess
import com.mikepenz.markdown.compose.components.MarkdownComponents
import com.mikepenz.markdown.model.State

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.release_notes

import org.jetbrains.compose.resources.stringResource

import androidx.compose.ui.Modifier

/**
 * The text comes from the generated string resource, so it follows the current locale.
 */
internal val releaseNotesTitle: @Composable () -> Unit = {
  Text(stringResource(Res.string.release_notes))
}

/**
 * With a null contentDescription, accessibility services treat the icon as decorative.
 */
internal val releaseNotesWebIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Web, contentDescription = null)
}

// Renders the loaded markdown with 16.dp content padding.
internal val releaseNotesMarkdownSuccess: @Composable (State.Success, MarkdownComponents, Modifier) -> Unit =
  { state, components, modifier ->
    LazyMarkdownSuccess(state, components, modifier, PaddingValues(16.dp))
  }
