/*
 * Holds two composable lambdas, each built once at top level with a fixed key and tracked set to
 * false, for the cardiologist detail screen. One draws a 16 dp role icon chosen from a permission
 * type. The other fills a row with a delete icon and the remove-cardiologist label. They read no
 * state, so callers can pass them as content slots in any order.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.remove_cardiologist
import zalnenex.app.generated.resources.user_admin
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.client.apis.incloud.TelemedicineCenterUserPermissionType

internal val lambda655050982 = composableLambdaInstance(
    key = -655050982,
    tracked = false,
    block = @Composable
    { type: TelemedicineCenterUserPermissionType ->
        if (type == TelemedicineCenterUserPermissionType.ADMIN) {
            // Only ADMIN gets the bundled drawable resource; every other permission type falls
            // through to the generic outlined person icon at the same 16 dp size.
            Icon(
                painter = painterResource(Res.drawable.user_admin),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        } else {
            Icon(
                imageVector = Icons.Outlined.Person,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
    }
)

internal val lambda77879583 = composableLambdaInstance(
    key = -77879583,
    tracked = false,
    block = @Composable
    { _: RowScope ->
        Icon(Icons.Default.Delete, null, Modifier.size(18.dp))
        // The 8 dp spacer keeps the 18 dp icon from touching the label text in the row.
        Spacer(Modifier.width(8.dp))
        Text(stringResource(Res.string.remove_cardiologist))
    }
)
