/*
 * Supplies the theme's onPrimaryContainer color as the border color that chipBorder7 reads in this
 * package.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun PatientChipsDefaults.borderColor7(): Color = MaterialTheme.colorScheme.onPrimaryContainer
