/*
 * Holds fixed composable lambdas for the chat bubble message view: a status icon renderer for
 * animated content, a centered empty-chat label, a spinner for image loading, a small downward
 * arrow, and a message text label. Each one is a val in a singleton object, so it is built once
 * and the same instance is reused wherever it is passed.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chat_empty_messages
import zalnenex.app.generated.resources.message_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.chat.screen.ChatMessageStatus

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsChatBubbleMessageViewKt {
    /**
     * Receives a ChatMessageStatus and draws nothing itself; it hands all drawing to that status's
     * icon().
     */
    internal val lambda93406827: @Composable AnimatedContentScope.(ChatMessageStatus) -> Unit = { s ->
        s.icon()
    }

    /**
     * Full width is needed so the centered alignment spans the whole row, not just the text's own
     * width.
     */
    internal val lambda127473293: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.chat_empty_messages),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            color =
                MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * The Loading state is ignored; with no progress value, the indicator spins without end.
     */
    internal val lambda491107428: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit) =
        { state ->
            CircularProgressIndicator()
        }

    /**
     * A null description leaves the icon out of accessibility announcements; its height is fixed
     * at 18dp.
     */
    internal val lambdaMinus1482709211: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowDownward, contentDescription = null, modifier = Modifier.height(18.dp))
    }

    internal val lambdaMinus1737098618: @Composable () -> Unit = {
        Text(stringResource(Res.string.message_text))
    }
}
