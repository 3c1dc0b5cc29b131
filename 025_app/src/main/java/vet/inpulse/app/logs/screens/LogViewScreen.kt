package vet.inpulse.app.logs.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.filter
import vet.inpulse.app.logs.viewModels.LogViewModel
import vet.inpulse.shared.log.LogLevel

/**
 * Live view of the app's log: a keyword filter, pause and clear actions, and the buffered lines
 * colored by level. The buffer is the program's one LogViewModel, which InpulseApp fills from the
 * start, so the window shows what was logged before it opened too.
 */
class LogViewScreen : Screen {

    @Composable
    override fun Content() {
        val viewModel = koinInject<LogViewModel>()
        val logs by viewModel.logs.collectAsState()
        val keyword by viewModel.keyword.collectAsState()
        val isPaused by viewModel.isLogPaused.collectAsState()
        val textSize by viewModel.logTextSize.collectAsState()
        val listState = rememberLazyListState()

        // Follows the newest line unless the log is paused.
        LaunchedEffect(logs.size, logs.lastOrNull()?.id, isPaused) {
            if (!isPaused && logs.isNotEmpty()) listState.scrollToItem(logs.lastIndex)
        }

        Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    modifier = Modifier.weight(1f),
                    value = keyword,
                    onValueChange = viewModel::changeFilter,
                    singleLine = true,
                    placeholder = { Text(stringResource(Res.string.filter)) },
                )
                IconButton(onClick = viewModel::togglePause) {
                    Icon(if (isPaused) Icons.Default.PlayArrow else Icons.Default.Pause, contentDescription = null)
                }
                IconButton(onClick = viewModel::clearLogs) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
            Box(Modifier.fillMaxWidth().weight(1f)) {
                SelectionContainer {
                    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                        items(logs, key = { it.id }) { event ->
                            Text(
                                text = event.text,
                                color = event.level.color(),
                                fontFamily = FontFamily.Monospace,
                                fontSize = textSize.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LogLevel.color(): Color = when (this) {
    LogLevel.ERROR -> MaterialTheme.colorScheme.error
    LogLevel.WARNING -> Color(0xFFE6A23C)
    LogLevel.INFO -> MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.onSurface
}
