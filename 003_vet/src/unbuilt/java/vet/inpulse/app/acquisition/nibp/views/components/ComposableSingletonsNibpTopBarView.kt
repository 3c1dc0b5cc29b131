/*
 * Keeps four composable lambdas as fixed private values in one object, and each getter hands back
 * its stored instance, so callers reuse one lambda rather than building a new one on every use.
 * One lambda draws nothing, one shows the localized next-measurement text, one draws the
 * picture-in-picture icon, and one renders NibpTopBarView with fixed sample data. Nothing here
 * holds changing state, so the getters may be called in any order.
 */
package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.next_measurement_in
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies

// Shared composable lambdas used by NibpTopBarView.
internal object `ComposableSingletons$NibpTopBarViewKt` {
    /**
     * Draws nothing, so any slot given this lambda stays empty.
     */
    private val `lambda-1686619612`: @Composable () -> Unit = {
    }

    /**
     * The AnimatedVisibilityScope receiver lets this serve as animated content, and the text comes
     * from the generated string resources, so it follows the current locale.
     */
    private val `lambda-123915049`: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            text = stringResource(resource = Res.string.next_measurement_in),
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    /**
     * With a null contentDescription, accessibility services announce nothing for this icon.
     */
    private val `lambda-700627305`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PictureInPicture,
            contentDescription = null,
        )
    }

    // Sample content for previewing the top bar.
    private val `lambda-1829967688`: @Composable () -> Unit = {
        NibpTopBarView(
            onBackClick = { },
            nibpDeviceConnected = true,
            nibpDevice = null,
            batteryInformation = BatteryInfoModel(
                batteryLevel = 100,
                isCharging = false,
                currentLevel = 17,
                scaleSize = 10,
            ),
            bluetoothConnectionStatus = "Connected",
            bluetoothIcon = Icons.Default.Usb,
            patientGender = KnownSpecies.UNKNOWN,
            patientName = "TOMAAA",
            patientId = "Qualquer",
            patientWeight = "",
            onOpenConnectionDetails = { },
            onBluetoothIconLongPress = { },
            onChangeIdentification = { },
            onStartCountDown = { },
            onOpenPip = { },
        )
    }

    /**
     * Returns the same stored lambda on every call, and the same holds for the three getters
     * below.
     */
    fun `getLambda$_123915049$app`(): @Composable AnimatedVisibilityScope.() -> Unit {
        return `lambda-123915049`
    }

    fun `getLambda$_1686619612$app`(): @Composable () -> Unit {
        return `lambda-1686619612`
    }

    fun `getLambda$1829967688$app`(): @Composable () -> Unit {
        return `lambda-1829967688`
    }

    fun `getLambda$_700627305$app`(): @Composable () -> Unit {
        return `lambda-700627305`
    }
}
