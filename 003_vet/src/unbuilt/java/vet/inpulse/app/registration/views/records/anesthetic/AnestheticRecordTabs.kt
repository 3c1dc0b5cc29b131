/*
 * Defines five tab entries. Each entry pairs a composable title, looked up from generated string
 * resources, with an explicit index from 0 to 4 that follows declaration order.
 */
package vet.inpulse.app.registration.views.records.anesthetic

import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.charts_tab_text
import zalnenex.app.generated.resources.info_tab_text
import zalnenex.app.generated.resources.post_tab_text
import zalnenex.app.generated.resources.pre_tab_text
import zalnenex.app.generated.resources.trans_tab_text
import org.jetbrains.compose.resources.stringResource

/**
 * The title is a composable lambda, so the string is read only when called inside composition.
 * Index equals ordinal for every entry, so reordering entries means renumbering them.
 */
enum class AnestheticRecordTabs(val title: @Composable () -> String, val index: Int) {
    INFO({ stringResource(Res.string.info_tab_text) }, 0),
    PRE({ stringResource(Res.string.pre_tab_text) }, 1),
    TRANS({ stringResource(Res.string.trans_tab_text) }, 2),
    POST({ stringResource(Res.string.post_tab_text) }, 3),
    CHARTS({ stringResource(Res.string.charts_tab_text) }, 4)
}
