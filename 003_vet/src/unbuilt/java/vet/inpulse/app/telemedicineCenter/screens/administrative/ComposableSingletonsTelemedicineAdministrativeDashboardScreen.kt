/*
 * Defines two composable lambdas, a menu icon and a back arrow, each labeled with localized text
 * from the generated string resources.
 */
package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.menu_icon_description

val dashboardMenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Menu,
        contentDescription = stringResource(Res.string.menu_icon_description),
    )
}

/**
 * Unlike the other back icons, this one gets a spoken label, resolved from resources each time it
 * composes, so screen readers announce it.
 */
val dashboardBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(Res.string.back_icon_description),
    )
}
