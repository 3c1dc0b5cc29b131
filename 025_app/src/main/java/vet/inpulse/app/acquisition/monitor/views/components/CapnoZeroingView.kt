package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.monitor.data.CapnoZeroingError
import vet.inpulse.app.acquisition.monitor.data.CapnoZeroingState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.close
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.start
import zalnenex.app.generated.resources.try_again
import zalnenex.app.generated.resources.warming_up
import zalnenex.app.generated.resources.zeroing

/**
 * Steps of the capnography zero: start it from [CapnoZeroingState.Ready], follow it while it runs,
 * confirm a forced zero when breaths were detected, and retry after a failure. [closeable] tells
 * whether the close action is offered.
 */
@Composable
fun CapnoZeroingView(
    modifier: Modifier = Modifier,
    state: CapnoZeroingState,
    closeable: Boolean,
    onCloseRequest: () -> Unit,
    onCancelRequest: () -> Unit,
    onStartRequest: () -> Unit,
    onInfoRequest: () -> Unit,
    onRetryRequest: () -> Unit,
    onConfirmForceRequest: () -> Unit,
) {
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(stringResource(Res.string.zeroing), style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = onInfoRequest) {
                Icon(Icons.Default.Info, contentDescription = null)
            }
        }

        when (state) {
            CapnoZeroingState.Ready -> Button(onClick = onStartRequest) {
                Text(stringResource(Res.string.start))
            }

            CapnoZeroingState.WarmingUp -> {
                CircularProgressIndicator()
                Text(stringResource(Res.string.warming_up))
            }

            CapnoZeroingState.InProgress -> CircularProgressIndicator()

            CapnoZeroingState.BreathsDetected, CapnoZeroingState.ConfirmForceCapnoZeroing -> {
                Icon(Icons.Default.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onCancelRequest) { Text(stringResource(Res.string.cancel)) }
                    Button(onClick = onConfirmForceRequest) { Text(stringResource(Res.string.confirm)) }
                }
            }

            CapnoZeroingState.Success -> Icon(
                Icons.Default.CheckCircle,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )

            is CapnoZeroingState.Failure -> {
                Icon(Icons.Default.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                if (state.error == CapnoZeroingError.WarmingUp) Text(stringResource(Res.string.warming_up))
                Button(onClick = onRetryRequest) { Text(stringResource(Res.string.try_again)) }
            }
        }

        if (closeable || state == CapnoZeroingState.Success) {
            OutlinedButton(onClick = onCloseRequest) { Text(stringResource(Res.string.close)) }
        }
    }
}
