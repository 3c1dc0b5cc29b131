/*
 * Models each page of an ECG report as immutable state that carries its page number, its
 * generation status and a key. A page is one of three kinds: a waveform page (single-lead
 * mini-holter or multi-lead parallel), an HRV page, or a cover page. Changes go through withPage,
 * withStatus and withOrientation. Each returns a modified copy instead of mutating, so callers
 * must replace the old instance with the result.
 */
package vet.inpulse.app.shared.analysis.ecg.data.viewstate

import kotlin.ranges.IntRange
import kotlin.uuid.Uuid
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

/**
 * Sealed interface representing the different types of pages of an ECG report, each with its own generation status.
 */

sealed interface EcgReportPageViewState {
    val page: Int
    val status: Status

    /**
     * Each constructor defaults this to Uuid.random(). The with* methods call copy without passing
     * key, so a page keeps the same key through page, status and orientation changes. Constructing
     * a page directly gives it a new key.
     */
    val key: Uuid

    fun withPage(page: Int): EcgReportPageViewState
    /**
     * A typical flow moves a page from Idle to Generating, then to Generated or an Error, each
     * step producing a new instance.
     */
    fun withStatus(status: Status): EcgReportPageViewState

    fun withOrientation(newOrientation: PageOrientation): EcgReportPageViewState

    sealed interface Waveform : EcgReportPageViewState {
        val downSampledAbsoluteIndexes: IntRange
        val gain: EcgGain
        val speed: EcgSpeed
        val orientation: PageOrientation
        val interval: String

        /**
         * Narrows the return type to Waveform, so a caller holding a waveform page keeps gain,
         * speed and range access without a cast.
         */
        override fun withOrientation(newOrientation: PageOrientation): Waveform

        /**
         * Holds one lead plus chartLines. Because key is a constructor property, it takes part in
         * data-class equality, so two pages that are otherwise identical but have different keys
         * are not equal.
         */
        data class MiniHolter(
            val leadName: String, // Single lead for mini-holter
            override val page: Int,
            override val status: Status,
            override val downSampledAbsoluteIndexes: IntRange,
            override val gain: EcgGain,
            override val speed: EcgSpeed,
            override val orientation: PageOrientation,
            override val interval: String,
            override val key: Uuid = Uuid.random(),
            val chartLines: Int,
        ) : Waveform {
            override fun withPage(page: Int): EcgReportPageViewState = copy(page = page)
            override fun withStatus(status: Status): EcgReportPageViewState = copy(status = status)
            override fun withOrientation(newOrientation: PageOrientation): Waveform =
                copy(orientation = newOrientation)
        }

        data class Parallel(
            val leadsNames: List<String>, // Multiple leads for parallel ECG
            override val page: Int,
            override val status: Status,
            override val downSampledAbsoluteIndexes: IntRange,
            override val gain: EcgGain,
            override val speed: EcgSpeed,
            override val orientation: PageOrientation,
            override val interval: String,
            override val key: Uuid = Uuid.random(),
        ) : Waveform {
            override fun withPage(page: Int): EcgReportPageViewState = copy(page = page)
            override fun withStatus(status: Status): EcgReportPageViewState = copy(status = status)
            override fun withOrientation(newOrientation: PageOrientation): Waveform =
                copy(orientation = newOrientation)
        }
    }

    data class Hrv(
        override val page: Int,
        override val status: Status,
        val absoluteIndexes: IntRange,
        val histogramStep: Int,
        val orientation: PageOrientation,
        val interval: String,
        val minimumHeartRate: Int,
        val meanHeartRate: Int,
        val maximumHeartRate: Int,
        override val key: Uuid = Uuid.random(),
    ) : EcgReportPageViewState {

        override fun withPage(page: Int): EcgReportPageViewState = copy(page = page)

        override fun withStatus(status: Status): EcgReportPageViewState = copy(status = status)

        /**
         * Returns Hrv rather than the base interface, so HRV-specific fields stay reachable after
         * the change.
         */
        override fun withOrientation(newOrientation: PageOrientation): Hrv =
            copy(orientation = newOrientation)
    }

    data class CoverPage(
        override val page: Int,
        override val status: Status,
        override val key: Uuid = Uuid.random(),
    ) : EcgReportPageViewState {
        override fun withPage(page: Int): EcgReportPageViewState = copy(page = page)
        override fun withStatus(status: Status): EcgReportPageViewState = copy(status = status)
        /**
         * The cover page stores no orientation, so the same instance comes back unchanged.
         */
        override fun withOrientation(newOrientation: PageOrientation): EcgReportPageViewState =
            this
    }

    sealed class Status {
        data object Idle : Status()
        data object Generating : Status()
        /**
         * Stores the rendered PDF bytes together with a list of image byte arrays.
         */
        data class Generated(
            val pdfData: ByteArray,
            val pageImages: List<ByteArray>
        ) : Status()

        /**
         * Every error subtype exposes message through the same property, so callers can show it
         * without matching on the subtype.
         */
        sealed class Error(open val message: String) : Status() {
            data class Generic(override val message: String) : Error(message)
            data class NetworkError(override val message: String) : Error(message)
            /**
             * Uses a fixed message, unlike the other errors, which take theirs from the caller.
             */
            data object NoLeadData : Error("Lead data is empty")
        }
    }
}
