/*
 * Lets an app render its state as Compose content inside a BoxWithConstraints scope.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable

interface ComposableApp<T> {
    @Composable
    fun drawContent(state: T, scope: BoxWithConstraintsScope)
}
