package vet.inpulse.app.registration.views.shared

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import org.jetbrains.compose.resources.stringResource

/**
 * Both the Menu and Search images share the search description, so screen readers announce the
 * same text whichever icon shows.
 */
val listTopBarMenuIcon: @Composable AnimatedContentScope.(Boolean) -> Unit = { showMenuButton ->
    Icon(
        imageVector = if (showMenuButton) Icons.Filled.Menu else Icons.Filled.Search,
        contentDescription = stringResource(Res.string.search_icon_description),
    )
}

val listTopBarClearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Clear,
        contentDescription = stringResource(Res.string.clear_icon_description),
    )
}
