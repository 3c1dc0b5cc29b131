package vet.inpulse.krafiks

/**
 * A group of markers of one kind attached to a [Waveform], drawn by [drawer].
 */
class Markers<T>(
    val drawer: MarkerDrawer<T>,
    val markers: List<T>,
)
