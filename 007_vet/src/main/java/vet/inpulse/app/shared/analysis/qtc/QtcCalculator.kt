/*
 * QT correction contract; implementations read the list's end as the latest RR.
 */
package vet.inpulse.app.shared.analysis.qtc

interface QtcCalculator {
    fun calculateQtc(qt: Float, previousRR: List<Float>): Float
}
