/*
 * Desktop values for platform hooks: no settings link, and master-detail layout always allowed.
 */
package vet.inpulse.app

import androidx.compose.runtime.Composable

val IOSAppSettingsUri: String
    get() = ""

@Composable
fun canShowMasterDetail(): Boolean {
    return true
}
