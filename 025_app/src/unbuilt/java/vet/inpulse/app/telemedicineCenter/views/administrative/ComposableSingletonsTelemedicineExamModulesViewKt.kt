/*
 * Holds a single composable lambda that draws the Material menu icon, with its content description
 * read from the generated string resources so screen readers get localized text.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

/**
 * Because this is an object, the lambda is created once when the object initializes, and every
 * read returns that same instance.
 */
object `ComposableSingletons$TelemedicineExamModulesViewKt` {
    // Menu icon shown by the telemedicine exam modules view
    internal val `lambda$1503259899`: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, stringResource(Res.string.menu_icon_description))
    }
}
