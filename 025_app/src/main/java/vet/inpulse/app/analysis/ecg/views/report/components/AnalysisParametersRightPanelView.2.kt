package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material3.Icon
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.collections.emptyList
import vet.inpulse.app.R
import vet.inpulse.app.registration.views.shared.PhraseBankTextAreaView
import vet.inpulse.core.models.phraseBank.PhraseBankItem

// Phrase bank text area laid out inside a staggered grid item.
@Composable
private fun LazyStaggeredGridItemScope.LazyPhraseBankTextAreaView(
    modifier: Modifier,
    matchPhrases: List<PhraseBankItem.V2> = emptyList(),
    label: String,
    value: String,
    textFieldColors: TextFieldColors,
    onValueChanged: (String) -> Unit,
    onOpenPhraseBankRequest: () -> Unit,
    onDetachPhraseBankTextField: () -> Unit,
) {
    // The grid item scope is the receiver because animateItem is only available inside a lazy
    // item. The fixed 220.dp height keeps each item's size independent of its text. The caller's
    // modifier comes first, so the width, height and animation are added after whatever it already
    // carries.
    PhraseBankTextAreaView(
        modifier = modifier
            .fillMaxWidth()
            .height(220.dp)
            .animateItem(),
        matchPhrases = matchPhrases,
        label = label,
        value = value,
        textFieldColors = textFieldColors,
        onValueChanged = onValueChanged,
        clickIcon = {
            Icon(
                Icons.Outlined.Book,
                stringResource(R.string.bottom_bar_tools_drawer_item_phrase_bank),
                Modifier
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clip(CircleShape)
                    .clickable {
                        // Each click first asks for the phrase bank to open, then detaches the
                        // text field. Keep this order if either callback depends on the other
                        // having run. Clipping before clickable keeps the click ripple inside the
                        // circle.
                        onOpenPhraseBankRequest()
                        onDetachPhraseBankTextField()
                    }
                    .size(24.dp),
            )
        },
        isInLazyLayout = true,
    )
}
