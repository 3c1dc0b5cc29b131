package vet.inpulse.core.pdfBuilder.typst.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.typst.models.Border
import vet.inpulse.core.pdfBuilder.typst.models.ReportFontIconTypst
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst

/**
 * Sealed so kotlinx.serialization can write a class discriminator; each concrete version's
 * SerialName ("V1") is the tag a reader uses to pick the shape, so renaming it changes the
 * serialized form.
 */
@Serializable
sealed interface DrugInfusionsChartTypst {
    /**
     * A chart of drug infusions, made of one lane per drug.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val border: Border.V1,
        val lanes: List<DrugLane.V1>,
    ) : DrugInfusionsChartTypst

    /**
     * A single drug's lane in the chart, holding its bolus and continuous infusion marks.
     */
    @Serializable
    sealed interface DrugLane {
        /**
         * The "V1" serial name only needs to be unique within DrugLane's own sealed hierarchy, so
         * reusing it across sibling interfaces is fine.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            /** Drug icon */
            val icon: ReportFontIconTypst.V1,
            /** Border for the drug lane */
            val border: Border.V1,
            /** Bolus marks in this lane */
            val boluses: List<BolusMark.V1>,
            /** Continuous infusion marks in this lane */
            val continuousInfusions: List<ContinuousMark.V1>,
        ) : DrugLane
    }

    /**
     * A bolus dose mark.
     */
    @Serializable
    sealed interface BolusMark {
        /**
         * A bolus mark carries no border or duration, unlike a continuous mark.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            /** Icon indicating the bolus */
            val icon: ReportFontIconTypst.V1,
            /** Label shown with the icon */
            val label: ReportLabelTypst.V1,
        ) : BolusMark
    }

    /**
     * A continuous infusion mark.
     */
    @Serializable
    sealed interface ContinuousMark {
        /**
         * A continuous mark is drawn as a bordered span with a label rather than an icon.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            /** Border drawn for the infusion */
            val border: Border.V1,
            /** Label for the infusion */
            val label: ReportLabelTypst.V1,
        ) : ContinuousMark
    }
}
