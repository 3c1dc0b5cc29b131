/*
 * Holds six composable lambdas, each created once at top level with a fixed key and tracked set to
 * false, for the telemedicine center details screen. They are a loading placeholder for an async
 * image, an error-tinted delete icon, three box-scope icons and a row label for the select-logo
 * button. None reads state or captures values, so every call site can share one instance.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Groups2
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.select_logo_button_text
import org.jetbrains.compose.resources.stringResource

/**
 * Used only while the image painter is in the Loading state; both parameters are ignored and a 96
 * dp spinner fills the slot.
 */
internal val lambda1499933789 = composableLambdaInstance(
    key = -1499933789,
    tracked = false,
    block = @Composable
    { _: SubcomposeAsyncImageScope, _: AsyncImagePainter.State.Loading ->
        CircularProgressIndicator(Modifier.size(96.dp))
    }
)

internal val lambda747520270 = composableLambdaInstance(
    key = -747520270,
    tracked = false,
    block = @Composable
    {
        // Takes no scope parameter, so it fits a plain no-argument slot; the error colour comes
        // from the current MaterialTheme.
        Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error)
    }
)

internal val lambda1901359146 = composableLambdaInstance(
    key = 1901359146,
    tracked = false,
    block = @Composable
    { _: BoxScope ->
        Icon(Icons.Default.Groups2, null, Modifier.size(24.dp))
    }
)

/**
 * Unlike the 24 dp groups icon above, this and the next icon set no size, so they use the Icon
 * default.
 */
internal val lambda230729375 = composableLambdaInstance(
    key = -230729375,
    tracked = false,
    block = @Composable
    { _: BoxScope ->
        Icon(Icons.Default.LocalHospital, null)
    }
)

internal val lambda90251426 = composableLambdaInstance(
    key = 90251426,
    tracked = false,
    block = @Composable
    { _: BoxScope ->
        Icon(Icons.AutoMirrored.Filled.ListAlt, null)
    }
)

internal val lambda870872037 = composableLambdaInstance(
    key = -870872037,
    tracked = false,
    block = @Composable
    { _: RowScope ->
        Text(stringResource(Res.string.select_logo_button_text))
    }
)
