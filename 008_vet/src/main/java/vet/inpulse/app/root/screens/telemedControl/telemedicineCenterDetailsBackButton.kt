/*
 * Returns a composable back-arrow button that pops the given Voyager navigator's stack, for use in
 * a slot that takes a no-argument composable.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

/**
 * The pop handler is remembered with navigator as the key, so passing a new navigator instance
 * rebuilds the handler.
 */
internal fun telemedicineCenterDetailsBackButton(navigator: Navigator): @Composable () -> Unit = {
    val onBack = remember<() -> Unit>(navigator) { { navigator.pop() } }
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Voltar"
        )
    }
}
