/*
 * Builds the top app bar of the crop dialog with a fixed string-resource title. The navigation
 * icon and actions slots are delegated to two helper classes, each constructed with the same
 * `cropState`.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.attafitamim.krop.core.crop.CropState
import vet.inpulse.app.R

class EstablishmentProfileScreenContent14(
    private val cropState: CropState
) {
    /**
     * Top app bar of the image crop dialog.
     */
    @Composable
    operator fun invoke(it: CropState) {
        TopAppBar(
            title = { Text(stringResource(R.string.establishment_profile_title)) },
            navigationIcon = { 
                EstablishmentProfileScreenContent14_1(cropState)()
            },
            actions = { 
                EstablishmentProfileScreenContent14_2(cropState)(this)
            }
        )
    }
}
