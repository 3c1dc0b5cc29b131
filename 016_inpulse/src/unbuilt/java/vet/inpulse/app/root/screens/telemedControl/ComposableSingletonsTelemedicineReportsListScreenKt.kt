/*
 * Holds one reusable composable lambda that draws a back-arrow icon labelled with the menu icon
 * description, created once when the object is first used instead of at each composition.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$TelemedicineReportsListScreenKt` {
    /**
     * The false argument marks the lambda as untracked, which fits because the block captures no
     * state that could change.
     */
    val `lambda$-996106093`: @Composable (() -> Unit) =
        composableLambdaInstance(-996106093, false, @Composable {
            // AutoMirrored icons flip in right-to-left layouts, so the arrow points backward in
            // either direction.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(Res.string.menu_icon_description)
            )
        }) as @Composable (() -> Unit)
}
