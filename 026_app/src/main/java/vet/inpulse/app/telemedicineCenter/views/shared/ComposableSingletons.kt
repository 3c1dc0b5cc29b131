/*
 * Holds prebuilt composable lambdas, kept as fields of one object so each is created once and can
 * be passed as content wherever the program needs it. Four of them take an AnimatedContentScope
 * receiver and a Boolean, so they can only run as the content of an AnimatedContent targeting that
 * Boolean, and they switch between two 18.dp visuals when it changes. The chat icon lambda needs
 * no scope, and the last one supplies a staggered grid item holding the urgent chip.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    /**
     * When blocked is true the open lock is drawn and when false the closed lock, so flipping the
     * flag animates between the two icons.
     */
    internal val blockedIconLambda: @Composable AnimatedContentScope.(Boolean) -> Unit = { blocked: Boolean ->
        if (blocked) Icon(
            imageVector = Icons.Default.LockOpen,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        ) else Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Has no receiver or argument, so it fits any slot expecting plain composable content, such as
     * a button icon.
     */
    internal val chatIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Chat,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The spinner uses the same 18.dp size as the cancel icon, so swapping them while loading
     * keeps the layout from jumping.
     */
    internal val cancelProgressLambda: @Composable AnimatedContentScope.(Boolean) -> Unit = { isLoading: Boolean ->
        if (isLoading) CircularProgressIndicator(
            modifier = Modifier.size(18.dp)
        ) else Icon(
            Icons.Default.Cancel,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    internal val sendProgressLambda: @Composable AnimatedContentScope.(Boolean) -> Unit = { isLoading: Boolean ->
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp)
            )
        } else {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
    }

    /**
     * While isDownloading is true a spinner replaces the PDF icon; false restores the icon.
     */
    internal val pdfProgressLambda: @Composable AnimatedContentScope.(Boolean) -> Unit = { isDownloading: Boolean ->
        if (isDownloading) CircularProgressIndicator(
            modifier = Modifier.size(18.dp)
        ) else Icon(
            Icons.Default.PictureAsPdf,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The LazyStaggeredGridItemScope receiver means this can only be used as an item inside a lazy
     * staggered grid.
     */
    internal val urgentChipItemLambda: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The 16.dp horizontal padding is applied to the chip itself, not to the Row.
            UrgentChipView(
                modifier = Modifier.padding(
                    horizontal = 16.dp
                )
            )
        }
    }
}
