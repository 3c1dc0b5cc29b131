/*
 * Holds two composable lambdas for the telemedicine cardiologist detail view. One chooses a small
 * icon for a center user's permission type. The other lays out the content of the remove
 * cardiologist button inside a row.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.remove_cardiologist
import zalnenex.app.generated.resources.user_admin
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.client.apis.incloud.TelemedicineCenterUserPermissionType

/**
 * Permission icon based on the permission type.
 */
internal val `lambda-655050982` : @Composable() ((TelemedicineCenterUserPermissionType) -> Unit) = { permission: TelemedicineCenterUserPermissionType ->
    if (permission == TelemedicineCenterUserPermissionType.ADMIN) {
        // Only ADMIN gets the custom user_admin drawable from the generated resources. The icon is
        // decorative, so it has no content description.
        Icon(
            painter = painterResource(Res.drawable.user_admin),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    } else {
        // Every non-ADMIN permission type falls back to the outlined Person vector at the same
        // 16dp size. The icon is therefore the only visual difference between permission types.
        Icon(
            imageVector = Icons.Outlined.Person,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
}

/**
 * Content of the remove cardiologist button.
 */
internal val `lambda-77879583` : @Composable() RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(Res.string.remove_cardiologist))
}
