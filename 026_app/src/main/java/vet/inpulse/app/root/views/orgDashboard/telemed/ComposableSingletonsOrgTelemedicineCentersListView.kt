/*
 * Keeps four composable content lambdas as vals of one object, so each is built once and the same
 * instance can be passed to any slot that takes it. Two draw the LinkOff icon, and two are row
 * contents that pair a Link icon with the link_new text. No state is shared, and theme colors and
 * strings are read each time a lambda composes.
 */
package vet.inpulse.app.root.views.orgDashboard.telemed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.link_new
import org.jetbrains.compose.resources.stringResource

// Shared icon and button contents used by the telemedicine centers list.
internal object ComposableSingletonsOrgTelemedicineCentersListView {
    /**
     * The tint is read from the current MaterialTheme when this composes, so it follows the active
     * color scheme.
     */
    val lambda1760095618: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.LinkOff, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }

    /**
     * With no tint given, Icon falls back to its default tint.
     */
    val lambda674228362: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.LinkOff, contentDescription = null)
    }

    /**
     * The RowScope receiver means this can only be invoked inside a row-like content slot. The 4
     * dp start padding keeps the text off the icon.
     */
    val lambda75087181: @Composable RowScope.() -> Unit = {
        Icon(imageVector  = Icons.Default.Link, contentDescription = null)
        Text(text = stringResource(Res.string.link_new), modifier = Modifier.padding(start = 4.dp))
    }

    /**
     * Same content as lambda75087181, held as a separate instance.
     */
    val lambda_601349371: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Link, contentDescription = null)
        Text(text = stringResource(Res.string.link_new), modifier = Modifier.padding(start = 4.dp))
    }
}
