/*
 * Lists the five tabs of an anesthetic record, each pairing a localized title with a numeric
 * position; the index values run 0 to 4 in declaration order.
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
 * title is a composable lambda because stringResource may only be called during composition, so
 * the string is resolved when a composable calls it.
 */
enum class AnestheticRecordTabs(
    val title: @Composable () -> String,
    val index: Int,
) {
    INFO(title = { stringResource(Res.string.info_tab_text) }, index = 0),
    PRE(title = { stringResource(Res.string.pre_tab_text) }, index = 1),
    TRANS(title = { stringResource(Res.string.trans_tab_text) }, index = 2),
    POST(title = { stringResource(Res.string.post_tab_text) }, index = 3),
    CHARTS(title = { stringResource(Res.string.charts_tab_text) }, index = 4)
}
