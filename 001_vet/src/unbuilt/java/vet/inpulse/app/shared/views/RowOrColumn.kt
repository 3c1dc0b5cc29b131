package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Switches between a Column and a Row, animating when useColumn changes. The modifier goes to
 * AnimatedContent only, so size or padding modifiers apply once. One
 * arrangement value serves as vertical arrangement in a column and horizontal in a row.
 */
@Composable
fun RowOrColumn(
    useColumn: Boolean,
    modifier: Modifier = Modifier,
    alignment: HorizontalOrVerticalAlignment = HorizontalOrVerticalAlignment.topOrStart,
    arrangement: Arrangement.HorizontalOrVertical = Arrangement.SpaceEvenly,
    content: @Composable RowOrColumnScope.() -> Unit
) =
    AnimatedContent(
        targetState = useColumn,
        modifier = modifier,
    ) { showInColumn ->
        if(showInColumn) Column(
            modifier = Modifier,
            verticalArrangement = arrangement,
            horizontalAlignment = alignment.forColumn(),
        ) { content(ColumnScopeImpl(this))}
        else Row(
            modifier = Modifier,
            horizontalArrangement = arrangement,
            verticalAlignment = alignment.forRow(),
        ) { content(RowScopeImpl(this))}
    }
