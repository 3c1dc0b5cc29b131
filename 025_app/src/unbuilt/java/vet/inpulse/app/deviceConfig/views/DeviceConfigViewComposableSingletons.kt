/*
 * Keeps composable lambdas as fields of a singleton object, so each one is built once and the same
 * instance is reused wherever the device configuration views need a label, a title, empty content
 * or a placeholder field. Each Text reads its string through stringResource from the generated Res
 * table, which looks up the localized value during composition.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.disconnect
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.wifi_disconnect_desc
import org.jetbrains.compose.resources.stringResource

// Shared composable lambdas used by the device configuration views
object DeviceConfigViewComposableSingletons {
    /**
     * Cancel label in the default text color, for RowScope content.
     */
    internal val lambda15836652: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.cancel))
    }

    /**
     * The Color argument is discarded, and the label is always drawn in the theme's error color,
     * read from MaterialTheme when it composes.
     */
    internal val lambda_557057595: @Composable RowScope.(Color) -> Unit = { _: Color ->
        Text(
            text = stringResource(Res.string.cancel),
            color = MaterialTheme.colorScheme.error
        )
    }

    // Empty box content
    internal val lambda2089855609: @Composable (BoxScope.() -> Unit) = { }

    internal val lambda_170462720: @Composable () -> Unit = { Text(text = stringResource(Res.string.name_text)) }

    /**
     * Gives the same red cancel label as lambda_557057595 but takes no Color, so it fits slots
     * typed RowScope.() -> Unit.
     */
    internal val lambda900408409: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.cancel),
            color = MaterialTheme.colorScheme.error
        )
    }

    // Placeholder Wi-Fi field shown while disconnected
    internal val lambda_1773578660: @Composable () -> Unit = {
        DeviceConfigurationField(
            mainValue = "Desconectado",
            optionalCaption = "Wifi connection",
            fieldName = "Wi-Fi",
            leadingImage = Icons.Default.Wifi)
    }

    internal val lambda_20126094: @Composable () -> Unit = { Text(text = stringResource(Res.string.wifi_disconnect_desc)) }

    /**
     * Same output as lambda_557057595, and the passed Color is again ignored.
     */
    internal val lambda_795172888: @Composable RowScope.(Color) -> Unit = { _: Color ->
        Text(
            text = stringResource(Res.string.cancel),
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val lambda995993507: @Composable RowScope.(Color) -> Unit = { _: Color ->
        Text(
            text = stringResource(Res.string.cancel),
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Disconnect label, also drawn in the error color whatever the caller's styling.
     */
    internal val lambda_1881142806: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.disconnect),
            color = MaterialTheme.colorScheme.error
        )
    }
    /**
     * Matches lambda995993507 exactly, so changing the cancel style means editing each of these
     * copies.
     */
    internal val lambda1567217914: @Composable RowScope.(Color) -> Unit = { _: Color ->
        Text(
            text = stringResource(Res.string.cancel),
            color = MaterialTheme.colorScheme.error
        )
    }
}
