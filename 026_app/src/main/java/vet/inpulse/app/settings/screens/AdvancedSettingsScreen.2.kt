package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * No content description, so screen readers skip this icon.
 */
@Composable
private fun BackButtonContent() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
