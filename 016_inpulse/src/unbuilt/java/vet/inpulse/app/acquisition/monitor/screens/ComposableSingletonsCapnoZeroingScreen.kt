/*
 * Holds two reusable composable lambdas. One draws a labelled back arrow icon, and the other
 * renders the zeroing info tabs inside a column at a fixed height.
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
import vet.inpulse.app.acquisition.monitor.views.components.CapnoZeroingInfoTabs

/**
 * Composable lambda singletons for CapnoZeroingScreen.
 */
internal object ComposableSingletonsCapnoZeroingScreen {
    /**
     * The arrow's description comes from the string resources, which gives accessibility services
     * a localized label.
     */
    val `lambda-1`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.back_icon_description)
        )
    }

    /**
     * This lambda needs a ColumnScope receiver, so it fits a column's content slot. The tabs are
     * given a fixed 500 dp height rather than sizing to their content.
     */
    val `lambda-2`: @Composable ColumnScope.() -> Unit = {
        CapnoZeroingInfoTabs(modifier = Modifier.height(500.dp))
    }
}
