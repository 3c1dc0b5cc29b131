/*
 * Defines a private back-arrow icon composable, labelled from the shared string resources.
 */
package vet.inpulse.app.deviceConfig.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import org.jetbrains.compose.resources.stringResource

@Composable
private fun BackIcon() {
    // The AutoMirrored arrow flips in right-to-left layouts, and the string labels it for screen
    // readers.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.back_icon_description))
}
