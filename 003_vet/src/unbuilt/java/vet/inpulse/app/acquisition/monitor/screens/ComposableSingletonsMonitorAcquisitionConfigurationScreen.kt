/*
 * Defines a stored composable back-arrow icon whose accessibility label is the localized
 * back_icon_description string.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description

import org.jetbrains.compose.resources.stringResource

/**
 * The label is resolved with stringResource, so this lambda must run inside a composable context.
 */
internal val monitorAcquisitionConfigurationBackIcon: @Composable () -> Unit =
    {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.back_icon_description))
    }
