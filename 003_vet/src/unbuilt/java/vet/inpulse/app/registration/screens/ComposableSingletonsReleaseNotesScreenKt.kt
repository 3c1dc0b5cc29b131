/*
 * Reusable composable lambdas for the release notes screen: a title from the release_notes string
 * resource, a web icon, and a lazy markdown renderer for successfully parsed notes.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Web
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.LazyMarkdownSuccess
import com.mikepenz.markdown.compose.components.MarkdownComponents
import com.mikepenz.markdown.model.State
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.release_notes
import org.jetbrains.compose.resources.stringResource

object ComposableSingletonsReleaseNotesScreenKt {
    internal val lambda_25510057: @Composable () -> Unit = {
        Text(stringResource(Res.string.release_notes))
    }
    /**
     * A null content description makes accessibility services treat the icon as decoration.
     */
    internal val lambda_1935508203: @Composable () -> Unit = {
        Icon(
            Icons.Default.Web,
            contentDescription = null
        )
    }
    /**
     * Forwards the parsed markdown, element components and caller modifier to LazyMarkdownSuccess,
     * adding 16 dp of content padding on every side.
     */
    internal val lambda_1588494173: @Composable (State.Success, MarkdownComponents, Modifier) -> Unit =
        { markdownSuccessState: State.Success, components: MarkdownComponents, modifier: Modifier ->
            LazyMarkdownSuccess(
                markdownSuccessState,
                components,
                modifier,
                PaddingValues(16.dp),
            )
        }
}
