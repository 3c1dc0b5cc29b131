/*
 * Holds reusable composable lambdas for a veterinarian list item. A small bordered badge and a
 * sync-problem icon are combined into a BadgedBox that runs in an animated-visibility scope. A
 * sample lambda renders VeterinarianItemView.
 */
package vet.inpulse.app.registration.views.veterinarian

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import test.T

/**
 * Padding comes before size, so the 6 dp start and 4 dp bottom gaps sit outside the 12 dp circle
 * and the 1 dp border traces only the circle; the BoxScope receiver is what makes align usable
 * here.
 */
internal val itemSyncBadge: @Composable BoxScope.() -> Unit = { Badge(modifier = Modifier.padding(start = 6.dp, bottom = 4.dp).size(12.dp).align(Alignment.TopEnd).border(1.dp, MaterialTheme.colorScheme.onSecondaryContainer, CircleShape)) }

/**
 * A null contentDescription leaves this icon unlabelled for accessibility services.
 */
internal val itemSyncIcon: @Composable BoxScope.() -> Unit = { Icon(imageVector = Icons.Default.SyncProblem, contentDescription = null) }

/**
 * The AnimatedVisibilityScope receiver lets this be passed directly as AnimatedVisibility content,
 * with the badge and icon filling BadgedBox's two slots.
 */
internal val itemSyncBadgedBox: @Composable AnimatedVisibilityScope.() -> Unit = { BadgedBox(badge = itemSyncBadge, content = itemSyncIcon) }

internal val veterinarianItemViewSample: @Composable () -> Unit = { VeterinarianItemView(veterinarian = T.veterinarian()) }
