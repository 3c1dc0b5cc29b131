/*
 * Picks the beep source and changes it only after a steady run of reports; both methods hold one
 * lock, so calls from several threads see a consistent source.
 */
package vet.inpulse.core.acquisition.modules

class BeepSourceControl(
    private var currentSource: BeepSource = BeepSource.ECG,
    val changeSourceThreshold: Int = 3
) {

    private var nextSource = BeepSource.ECG
    private var changeSourceCounter = 0
    private val lock = Any()

    // Switches to a new source only after it has been reported repeatedly in a row.
    fun addCount(source: BeepSource): Unit = synchronized(lock) {
        if (currentSource == source) {
            return
        }
        // With threshold 3, the first report of a new source only arms it; three more in a row
        // switch it, four reports in all.
        if (nextSource != source) {
            nextSource = source
            changeSourceCounter = 0
        } else {
            changeSourceCounter++
            if (changeSourceCounter >= changeSourceThreshold) {
                currentSource = source
            }
        }
    }

    fun getSource(): BeepSource {
        return synchronized(lock) {
            currentSource
        }
    }
}
