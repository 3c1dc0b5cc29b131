/*
 * Supplies fixed pieces of composable UI for a phrase bank list screen: an empty slot, cancel and
 * delete labels, close, back and sort icons, a new-phrase label with an add icon, and a
 * bulk-delete message. Each piece is built once as a lambda in a private field of one object. A
 * matching getter returns that stored lambda, so callers get the same instance on every call. Text
 * comes from stringResource when the lambda runs, so each lambda must be invoked inside a
 * composition.
 */
package vet.inpulse.app.phrase_bank.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.bulk_delete_phrases_message
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.delete_text
import zalnenex.app.generated.resources.new_phrase
import zalnenex.app.generated.resources.sort_icon_description

import org.jetbrains.compose.resources.stringResource

@Suppress(
    "ktlint:standard:backing-property-naming",
    "ktlint:standard:discouraged-comment-location"
)
/**
 * Its only state is the private lambda fields, and the getters have no side effects, so they can
 * be called in any order.
 */
public object `ComposableSingletons$PhraseBankListScreenKt` {
        /**
         * Draws nothing, for a slot that takes content but should stay blank.
         */
        private var lambda608064652: @Composable () -> kotlin.Unit = @Composable {
        }

        
    public fun `getLambda$608064652$app`(): @Composable () -> kotlin.Unit {
        return lambda608064652
    }
        /**
         * The RowScope receiver means this can only run where a row scope is supplied, such as
         * content laid out in a row.
         */
        private var lambda784025291: @Composable RowScope.() -> kotlin.Unit = @Composable {
        androidx.compose.material3.Text(
            text = stringResource(Res.string.cancel),
        )
    }

        
    public fun `getLambda$_784025291$app`(): @Composable RowScope.() -> kotlin.Unit {
        return lambda784025291
    }
        private var lambda695304356: @Composable RowScope.() -> kotlin.Unit = @Composable {
        androidx.compose.material3.Text(
            text = stringResource(
                Res.string.delete_text,
            ),
        )
    }

        
    public fun `getLambda$695304356$app`(): @Composable RowScope.() -> kotlin.Unit {
        return lambda695304356
    }
        /**
         * A null content description leaves the icon unnamed for screen readers, so the control
         * around it has to carry the meaning.
         */
        private var lambda1018782813: @Composable () -> kotlin.Unit = @Composable {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Close,
            contentDescription = null,
        )
    }

        
    public fun `getLambda$_1018782813$app`(): @Composable () -> kotlin.Unit {
        return lambda1018782813
    }
        private var lambda1313207188: @Composable () -> kotlin.Unit = @Composable {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }

        
    public fun `getLambda$_1313207188$app`(): @Composable () -> kotlin.Unit {
        return lambda1313207188
    }
        /**
         * Puts a 24 dp add icon, an 8 dp gap and the new-phrase label in the caller's row, in that
         * order.
         */
        private var lambda1463720600: @Composable RowScope.() -> kotlin.Unit = @Composable {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Add,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(24.dp),
        )
        androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(8.dp))
        androidx.compose.material3.Text(
            text = stringResource(
                Res.string.new_phrase,
            ),
            style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
        )
    }

        
    public fun `getLambda$1463720600$app`(): @Composable RowScope.() -> kotlin.Unit {
        return lambda1463720600
    }
        /**
         * Unlike the close and back icons, this icon reads its description from resources, so
         * screen readers can announce it.
         */
        private var lambda1940940371: @Composable () -> kotlin.Unit = @Composable {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Filled.Sort,
            contentDescription = stringResource(
                Res.string.sort_icon_description,
            ),
        )
    }

        
    public fun `getLambda$_1940940371$app`(): @Composable () -> kotlin.Unit {
        return lambda1940940371
    }
        /**
         * Uses bodyMedium, the body text style, unlike the labelMedium used for the new-phrase
         * label.
         */
        private var lambda1985761263: @Composable () -> kotlin.Unit = @Composable {
        androidx.compose.material3.Text(
            text = stringResource(
                Res.string.bulk_delete_phrases_message,
            ),
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
        )
    }

        
    public fun `getLambda$1985761263$app`(): @Composable () -> kotlin.Unit {
        return lambda1985761263
    }
}
