/*
 * Desktop never has picture-in-picture mode, so this always returns false.
 */
package vet.inpulse.app.utils

import androidx.compose.runtime.Composable

@Composable
fun rememberIsInPipMode(): Boolean = false
