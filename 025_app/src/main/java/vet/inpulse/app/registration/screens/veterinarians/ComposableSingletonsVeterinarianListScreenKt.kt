/*
 * Holds two composable lambdas, each built once as an object property and then reused. They draw
 * the back-arrow and sort icons, with content descriptions taken from the generated string
 * resources.
 */
package vet.inpulse.app.registration.screens.veterinarians

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.sort_icon_description
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsVeterinarianListScreenKt {
    /**
     * Back-arrow icon; its description is looked up through stringResource during composition, so
     * it follows the current locale.
     */
    internal val lambda839816795: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.back_icon_description)
        )
    }
    /**
     * Sort icon, built the same way as the back icon.
     */
    internal val lambda1216007845: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Sort,
            contentDescription = stringResource(Res.string.sort_icon_description)
        )
    }
}
