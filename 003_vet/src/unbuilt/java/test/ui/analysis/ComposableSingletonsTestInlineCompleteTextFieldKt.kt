/*
 * Holds two composable lambdas as shared instances, each wrapped untracked by
 * composableLambdaInstance under a fixed key. The first ignores its Koin argument and opens a test
 * window titled "Inline Completion Test" on the given ApplicationScope; the second draws nothing.
 */
package test.ui.analysis

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.window.ApplicationScope
import org.koin.core.Koin

internal object `ComposableSingletons$TestInlineCompleteTextFieldKt` {

    internal var `lambda$761482025`: @Composable (Koin, ApplicationScope) -> Unit = composableLambdaInstance(
        761482025,
        false,
        @Composable { _: Koin, app: ApplicationScope ->
            createTestWindow(app, "Inline Completion Test")
        }
    ) as @Composable (Koin, ApplicationScope) -> Unit

    internal var `lambda$-1543179216`: @Composable () -> Unit =
        composableLambdaInstance(-1543179216, false, @Composable {}) as @Composable () -> Unit
}
