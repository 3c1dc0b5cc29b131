/*
 * Defines one top-level composable lambda that draws the auto-mirrored back arrow, which flips for
 * right-to-left layouts, without an accessibility label.
 */
package vet.inpulse.app.telemedicineCenter.screens.administrative

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

val establishmentListBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
    )
}
