/*
 * Holds six composable lambdas that are built once and reused by the anesthetic record profile
 * screen: three icons (back, delete, save), two button labels (delete, save) and an
 * unsaved-changes warning. Each is made by composableLambdaInstance with a fixed integer key, so
 * the same instance is passed on every recomposition instead of a new lambda being allocated. None
 * of them takes parameters; each reads its text through stringResource during composition, so the
 * text follows the current resources. The returned value is cast to a plain composable function
 * type, which is why unchecked casts are suppressed.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.delete_icon_description
import zalnenex.app.generated.resources.delete_text
import zalnenex.app.generated.resources.save_icon_description
import zalnenex.app.generated.resources.save_text
import zalnenex.app.generated.resources.unsaved_changes_warning
import org.jetbrains.compose.resources.stringResource

// Cached composable lambdas used by the anesthetic record profile screen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$AnestheticRecordProfileScreenKt` {
    /**
     * The key identifies this lambda's group in the composition and must differ from the other
     * keys in this object. tracked = false fits because the block captures no outside values that
     * could change between compositions.
     */
    internal val `lambda$1672422565`: @Composable () -> Unit =
        composableLambdaInstance(
            key = 1672422565,
            tracked = false,
            block = @Composable {
                // The auto-mirrored arrow is flipped in right-to-left layouts, while the delete
                // and check icons below are not mirrored.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(Res.string.back_icon_description)
                )
            }
        ) as @Composable () -> Unit

    internal val `lambda$-1648121850`: @Composable () -> Unit =
        composableLambdaInstance(
            key = -1648121850,
            tracked = false,
            block = @Composable {
                // The content description is what accessibility services read out for this
                // icon-only control.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = stringResource(Res.string.delete_icon_description)
                )
            }
        ) as @Composable () -> Unit

    internal val `lambda$1521405906`: @Composable () -> Unit =
        composableLambdaInstance(
            key = 1521405906,
            tracked = false,
            block = @Composable {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = stringResource(Res.string.save_icon_description)
                )
            }
        ) as @Composable () -> Unit

    /**
     * The RowScope receiver lets this lambda be passed into Row-scoped content slots, such as a
     * button's content parameter.
     */
    internal val `lambda$-1780511256`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = -1780511256,
            tracked = false,
            block = @Composable fun RowScope.() {
                // The label sets no style and takes the text style of the slot it is placed in.
                Text(stringResource(Res.string.delete_text))
            }
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$-95400543`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = -95400543,
            tracked = false,
            block = @Composable fun RowScope.() {
                Text(stringResource(Res.string.save_text))
            }
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$-1028616881`: @Composable () -> Unit =
        composableLambdaInstance(
            key = -1028616881,
            tracked = false,
            block = @Composable {
                // bodyMedium comes from the current MaterialTheme typography, so the warning
                // follows theme changes.
                Text(
                    text = stringResource(Res.string.unsaved_changes_warning),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        ) as @Composable () -> Unit
}
