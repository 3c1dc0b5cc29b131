/*
 * Desktop actuals: master-detail layout is always allowed, and the settings URI is blank.
 */
package vet.inpulse.app

import androidx.compose.runtime.Composable

@Composable
actual fun canShowMasterDetail(): Boolean = true

actual val IOSAppSettingsUri: String
    get() = ""
