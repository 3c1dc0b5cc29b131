/*
 * Builds three reusable composable content blocks once, in the object's init block, and hands them
 * out through read-only getters. The blocks are a sort icon, a small label that renders a String
 * inside an AnimatedContentScope, and a primary-coloured row that pairs a refresh icon with
 * refresh text.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.refresh
import zalnenex.app.generated.resources.sort_icon_description

import org.jetbrains.compose.resources.stringResource

object `ComposableSingletons$TelemedicineFinishedRemoteReportsListScreenKt` {
    /**
     * These lateinit fields are all assigned in init, which runs on first access to the object, so
     * a getter never sees one unset.
     */
    private lateinit var lambda_687864300: @Composable (() -> Unit)

    private lateinit var lambda_1754339158: @Composable (AnimatedContentScope.(String) -> Unit)

    private lateinit var lambda1333722181: @Composable (() -> Unit)

    init {
        // The icon's description is looked up from a string resource each time the lambda
        // composes.
        lambda1333722181 = {
            Icon(
                imageVector = Icons.AutoMirrored.Default.Sort,
                contentDescription = stringResource(resource = Res.string.sort_icon_description)
            )
        }

        // `it` is the String the AnimatedContentScope caller passes in, so this shows whichever
        // value the animated content is currently displaying.
        lambda_1754339158 = {
            Text(
                text = it,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        lambda_687864300 = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = stringResource(resource = Res.string.refresh),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    /**
     * Each getter returns the single lambda instance stored in init.
     */
    internal val `lambda$1333722181`: @Composable (() -> Unit)
        get() = lambda1333722181

    internal val `lambda$_1754339158`: @Composable (AnimatedContentScope.(String) -> Unit)
        get() = lambda_1754339158

    internal val `lambda$_687864300`: @Composable (() -> Unit)
        get() = lambda_687864300
}
