/*
 * Contract for apps that compose their UI from a state inside a constraints-aware box.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable

public interface ComposableApp<T> {

    @Composable
    public fun drawContent(state: T, scope: BoxWithConstraintsScope)
}
