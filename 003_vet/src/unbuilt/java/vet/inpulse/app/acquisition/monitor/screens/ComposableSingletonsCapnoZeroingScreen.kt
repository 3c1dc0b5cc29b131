/*
 * Provides two stored composable lambdas: a back-arrow icon with a localized label, and column
 * content that shows CapnoZeroingInfoTabs at a fixed height.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.acquisition.monitor.views.boxes.CapnoZeroingInfoTabs

/**
 * stringResource resolves the label during composition, so the text follows the active locale
 * rather than being hardcoded.
 */
internal val capnoZeroingBackIcon: @Composable () -> Unit =
    {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.back_icon_description))
    }

/**
 * The ColumnScope receiver means this lambda fits only where column content is expected; the
 * height modifier fixes the tabs at exactly 500 dp.
 */
internal val capnoZeroingInfoSheetContent: @Composable ColumnScope.() -> Unit =
    {
        CapnoZeroingInfoTabs(modifier = Modifier.height(500.dp))
    }
