/*
 * Holds fixed composable pieces for the NIBP record profile screen: back, delete and check icons,
 * delete and save labels, and the unsaved-changes warning. Each is kept once in a singleton
 * object, so every use shares the same lambda instance instead of creating a new one on each
 * recomposition. All visible text and icon descriptions come from stringResource during
 * composition, so they follow the current locale.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.delete_icon_description
import zalnenex.app.generated.resources.delete_text
import zalnenex.app.generated.resources.save_icon_description
import zalnenex.app.generated.resources.save_text
import zalnenex.app.generated.resources.unsaved_changes_warning
import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$NibpRecordProfileScreenKt` {
    /**
     * The content descriptions give each icon a spoken label for accessibility services.
     */
    internal val `lambda$-151358218`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.back_icon_description))
    }

    internal val `lambda$474463895`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = stringResource(Res.string.delete_icon_description))
    }

    internal val `lambda$697925987`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Check, contentDescription = stringResource(Res.string.save_icon_description))
    }

    /**
     * The RowScope receiver means these labels can only be invoked inside a row-shaped slot, such
     * as a button's content.
     */
    internal val `lambda$-1196115719`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.delete_text))
    }

    internal val `lambda$445719794`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.save_text))
    }

    /**
     * It takes bodyMedium from the current MaterialTheme, so its look follows the enclosing theme.
     */
    internal val `lambda$636589088`: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.unsaved_changes_warning),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
