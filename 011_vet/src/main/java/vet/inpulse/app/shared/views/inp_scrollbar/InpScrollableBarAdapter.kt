/*
 * Composable helpers that wrap a ScrollState or a WaveformScrollState in an adapter typed as
 * InpVerticalScrollBar.
 */
package vet.inpulse.app.shared.views.inp_scrollbar

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import vet.inpulse.krafiks.WaveformScrollState

@Composable
internal fun inpRememberScrollbarAdapter(scrollState: ScrollState): InpVerticalScrollBar =
   remember(scrollState) {
      InpScrollableBarAdapter(scrollState)
   }

@Composable
internal fun inpRememberWaveformScrollbarAdapter(scrollState: WaveformScrollState): InpVerticalScrollBar =
   remember(scrollState) {
      InpWaveformScrollableBarAdapter(scrollState)
   }
