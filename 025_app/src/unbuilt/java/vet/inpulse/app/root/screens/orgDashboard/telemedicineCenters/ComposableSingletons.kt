/*
 * Keeps one back-arrow icon composable in each of two objects, stored as a val so every lambda is
 * created once and then shared by reference.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

/**
 * stringResource runs inside the lambda, so the description is resolved in the composition that
 * draws the icon, not when the object is created.
 */
internal object `ComposableSingletons$OrgNotificationScreenKt` {
    // Back navigation icon
    internal val `lambda$430927700`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.menu_icon_description),
        )
    }
}

/**
 * Same icon and description as the notification object's lambda, but the two share nothing, so a
 * change to one back arrow must be repeated in the other.
 */
internal object `ComposableSingletons$OrgTelemedicineDetailScreenKt` {
    // Back navigation icon
    internal val `lambda$-298967916`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.menu_icon_description),
        )
    }
}
