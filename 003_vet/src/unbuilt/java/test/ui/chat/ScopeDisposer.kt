/*
 * Closes the held Koin scope when a Compose DisposableEffect is disposed.
 */
package test.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import org.koin.core.scope.Scope

class ScopeDisposer(
    private val koinScope: Scope
): DisposableEffectResult {
    override fun dispose() {
        koinScope.close()
    }
}
