/*
 * Provides a pair of demo composables for a list-detail layout. ListView lists fixed rows numbered
 * 0 to 99 and reports the tapped number, and DetailView shows the number it is given. Neither
 * holds state; the caller keeps the selection and passes it from onItemClick to DetailView.
 */
package voyager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Numbered rows; a click hands the row's number to [onItemClick].
 */
@Composable
fun ListView(modifier: Modifier = Modifier, onItemClick: (Int) -> Unit) {
    LazyColumn(modifier = modifier) {
        // clickable sits before padding, so the whole 16 dp padded row responds to taps, not only
        // the text.
        items((0 until 100).toList()) { value ->
            Text(
                text = "Item $value",
                modifier = Modifier.fillMaxWidth().clickable { onItemClick(value) }.padding(16.dp)
            )
        }
    }
}

/**
 * Shows the number of the row opened from [ListView].
 */
@Composable
fun DetailView(value: Int, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = "Item $value", style = MaterialTheme.typography.headlineMedium)
    }
}
