/*
 * Holds reusable composable lambdas for the org dashboard. Each is typed with the receiver scope
 * of the slot it fills, so callers can pass it straight in as slot content instead of writing the
 * lambda inline.
 */
package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.org_status_overdue
import zalnenex.app.generated.resources.select_logo_button_text
import org.jetbrains.compose.resources.stringResource

// Shown while the image is still loading.
internal val loadingImageIndicator: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    CircularProgressIndicator(modifier = Modifier.size(96.dp))
}

/**
 * The RowScope receiver fits a button's content slot, and the label comes from the select-logo
 * string resource.
 */
internal val selectLogoButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(Res.string.select_logo_button_text))
}

/**
 * contentDescription is null, so accessibility services skip the icon; the theme's error color
 * marks it as destructive.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}

/**
 * The AnimatedVisibilityScope receiver lets this be passed as the content of an AnimatedVisibility
 * block; the error color flags the overdue status.
 */
internal val overdueStatusText: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(text = stringResource(Res.string.org_status_overdue), color = MaterialTheme.colorScheme.error)
}
