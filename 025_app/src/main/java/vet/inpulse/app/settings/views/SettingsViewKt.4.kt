package vet.inpulse.app.settings.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// This file shows part of the SettingsViewKt class: the private composable
// lambdas that build the section and item layouts of the settings screen.
// Members used here but declared elsewhere in the class:
//   fun SettingsSectionTitleTextView_iJQMabo(title: String, titleColor: Long)
//   private fun settingsSectionTitleContent(title: (@Composable AnimatedVisibilityScope.() -> Unit)?, scope: AnimatedVisibilityScope)
@Composable
private fun settingsSectionCardContent(
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    content()
}

/**
 * Items are spaced 8.dp apart, with 8.dp vertical padding separating adjacent sections in the
 * list.
 */
@Composable
private fun LazyItemScope.settingsSectionLazyItem(
    title: (@Composable AnimatedVisibilityScope.() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 8.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
) {
    // When title is null the visibility is false, so settingsSectionTitleContent only runs in the
    // shown state; toggling title between null and non-null animates the header in or out instead
    // of shifting the card abruptly.
    AnimatedVisibility(title != null) {
        settingsSectionTitleContent(title, this)
    }
    // The card always renders, even with no title, and fills the width like the title above it.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
    ) {
        settingsSectionCardContent(content)
    }
}

@Composable
private fun AnimatedVisibilityScope.settingsSectionItemIcon(
    icon: (@Composable BoxScope.() -> Unit)?,
) = Box(
    modifier = Modifier.size(24.dp),
    contentAlignment = Alignment.TopStart
) {
    // A null icon leaves the box empty but still 24.dp square, so rows with and without icons keep
    // the same layout.
    icon?.invoke(this)
}
