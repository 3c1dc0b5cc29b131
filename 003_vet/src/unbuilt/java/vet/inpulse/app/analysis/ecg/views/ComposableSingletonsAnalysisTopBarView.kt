/*
 * Holds ready-made composable lambdas for the analysis top bar, each stored once as a field of a
 * single object: empty slots, colored or conditional badges, a back-arrow icon, a drawable icon
 * and texts from string resources. The lambdas share no state and need no call order; color- or
 * flag-taking ones depend only on their argument.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.exam_info
import zalnenex.app.generated.resources.generate_pdf
import zalnenex.app.generated.resources.veterinarian_icon

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

// Shared composable lambdas used by the analysis top bar.
object `ComposableSingletons$AnalysisTopBarViewKt` {

    /**
     * Empty slot content with a BoxScope receiver; draws nothing.
     */
    internal val `lambda$1587778221`: @Composable BoxScope.() -> Unit = {}

    /**
     * Passes an explicit empty content lambda, unlike the otherwise identical badge below, which
     * leaves Badge's content at its default.
     */
    internal val `lambda$-1265514451`: @Composable (Color) -> Unit = { color: Color ->
        Badge(
            containerColor = color,
        ) {}
    }

    /**
     * Shows a default Badge only when the flag is true; false leaves the animated content empty.
     */
    internal val `lambda$521492944`: @Composable AnimatedContentScope.(Boolean) -> Unit = {
        if (it) {
            Badge()
        }
    }

    internal val `lambda$-252528938`: @Composable (Color) -> Unit = { color: Color ->
        Badge(
            containerColor = color
        )
    }

    /**
     * Long text is cut with an ellipsis rather than wrapping past the available space.
     */
    internal val `lambda$1185300364`: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.generate_pdf),
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis,
        )
    }

    /**
     * Takes a color but ignores it and draws nothing, exactly like the next field.
     */
    internal val `lambda$-1053596299`: @Composable (Color) -> Unit = { color: Color -> }

    internal val `lambda$-1854663660`: @Composable (Color) -> Unit = { color: Color -> }

    internal val `lambda$1072593411`: @Composable () -> Unit = {}

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative.
     */
    internal val `lambda$-1831940698`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }

    /**
     * Forces a 24 dp box whatever the drawable's own size.
     */
    internal val `lambda$-1805616283`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.veterinarian_icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }

    /**
     * Stretches the text across the full available width.
     */
    internal val `lambda$2021624390`: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.exam_info),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
