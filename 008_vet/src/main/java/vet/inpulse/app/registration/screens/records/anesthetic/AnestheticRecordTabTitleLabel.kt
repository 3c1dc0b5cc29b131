/*
 * A composable function object that maps an AnestheticRecordTabs value to its title text by
 * calling that tab's title().
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.runtime.Composable
import vet.inpulse.app.registration.views.records.anesthetic.AnestheticRecordTabs

internal object AnestheticRecordTabTitleLabel : @Composable (AnestheticRecordTabs) -> String {
    @Composable
    override operator fun invoke(examTab: AnestheticRecordTabs) = examTab.title()
}
