/*
 * Classifies ECG report parameters into suggested, heart-rate, T-wave and other groups, gives each
 * a display order, and turns them into localized AnnotatedString titles and descriptions. Grouping
 * comes from fixed companion lists that are rebuilt on every read and queried with contains. The
 * type-level predicates reduce to list membership, and the EcgReportParameter predicates add a
 * lead check for complex parameters. A title flows from a parameter to its type's TranslatedInfos,
 * then through a helper that renders either the full title or an abbreviation with a subscript
 * part. Every string lookup runs inside runBlocking, so callers get a finished AnnotatedString
 * synchronously while the calling thread waits for resource loading.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.amplitude_abbreviation
import zalnenex.app.generated.resources.asymmetric
import zalnenex.app.generated.resources.baseline
import zalnenex.app.generated.resources.baseline_explanation
import zalnenex.app.generated.resources.biphasic
import zalnenex.app.generated.resources.duration_abbreviation
import zalnenex.app.generated.resources.gap_abbreviation
import zalnenex.app.generated.resources.gap_st
import zalnenex.app.generated.resources.heart_rate_abbreviation
import zalnenex.app.generated.resources.heart_rate_maximum
import zalnenex.app.generated.resources.heart_rate_mean
import zalnenex.app.generated.resources.heart_rate_minimum
import zalnenex.app.generated.resources.integral
import zalnenex.app.generated.resources.integral_t
import zalnenex.app.generated.resources.interval_abbreviation
import zalnenex.app.generated.resources.irrelevant
import zalnenex.app.generated.resources.max_hr
import zalnenex.app.generated.resources.maximum_abbreviation
import zalnenex.app.generated.resources.mean_abbreviation
import zalnenex.app.generated.resources.mean_hr
import zalnenex.app.generated.resources.min_hr
import zalnenex.app.generated.resources.minimum_abbreviation
import zalnenex.app.generated.resources.negative
import zalnenex.app.generated.resources.not_selected_text
import zalnenex.app.generated.resources.p_amplitude
import zalnenex.app.generated.resources.p_amplitude_explanation
import zalnenex.app.generated.resources.p_axis
import zalnenex.app.generated.resources.p_duration
import zalnenex.app.generated.resources.p_duration_explanation
import zalnenex.app.generated.resources.p_parameter
import zalnenex.app.generated.resources.p_reference_explanation
import zalnenex.app.generated.resources.positive
import zalnenex.app.generated.resources.pq_interval
import zalnenex.app.generated.resources.pq_parameter
import zalnenex.app.generated.resources.pq_segment
import zalnenex.app.generated.resources.q_amplitude
import zalnenex.app.generated.resources.q_amplitude_explanation
import zalnenex.app.generated.resources.q_parameter
import zalnenex.app.generated.resources.qrs_axis
import zalnenex.app.generated.resources.qrs_duration
import zalnenex.app.generated.resources.qrs_duration_explanation
import zalnenex.app.generated.resources.qrs_parameter
import zalnenex.app.generated.resources.qrs_reference_explanation
import zalnenex.app.generated.resources.qt_interval
import zalnenex.app.generated.resources.qt_parameter
import zalnenex.app.generated.resources.qtc_interval
import zalnenex.app.generated.resources.qtc_interval_explanation
import zalnenex.app.generated.resources.qtc_parameter
import zalnenex.app.generated.resources.r_amplitude
import zalnenex.app.generated.resources.r_amplitude_explanation
import zalnenex.app.generated.resources.r_parameter
import zalnenex.app.generated.resources.reference_abbreviation
import zalnenex.app.generated.resources.reference_p
import zalnenex.app.generated.resources.reference_qrs
import zalnenex.app.generated.resources.reference_t
import zalnenex.app.generated.resources.s_amplitude
import zalnenex.app.generated.resources.s_amplitude_explanation
import zalnenex.app.generated.resources.s_parameter
import zalnenex.app.generated.resources.segment_abbreviation
import zalnenex.app.generated.resources.st_parameter
import zalnenex.app.generated.resources.st_segment
import zalnenex.app.generated.resources.symmetric
import zalnenex.app.generated.resources.t_amplitude
import zalnenex.app.generated.resources.t_amplitude_explanation
import zalnenex.app.generated.resources.t_duration
import zalnenex.app.generated.resources.t_duration_explanation
import zalnenex.app.generated.resources.t_integral_explanation
import zalnenex.app.generated.resources.t_parameter
import zalnenex.app.generated.resources.t_polarity
import zalnenex.app.generated.resources.t_reference_explanation
import zalnenex.app.generated.resources.t_symmetry

import kotlinx.coroutines.runBlocking

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString

import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.core.models.model.TPolarityEcgReport
import vet.inpulse.core.models.model.TSymmetryEcgReport

/**
 * Complex entries come first, then the other entries, each in its enum's declaration order; the
 * two sets are concatenated, not sorted by parameter order, and the reference and baseline types
 * are included.
 */
fun EcgReportParameterType.Companion.getEntries(): List<EcgReportParameterType> =
    EcgComplexParameterType.entries + OtherEcgReportParameterType.entries

/**
 * Returns suggested complex types followed by the heart-rate, axis and T-wave types; being a list
 * of types, it cannot apply the D2 lead condition that EcgReportParameter.isSuggested adds for
 * complex parameters.
 */
fun EcgReportParameterType.Companion.getSuggestedList(): List<EcgReportParameterType> =
    EcgComplexParameterType.suggestedList + OtherEcgReportParameterType.allSuggestedList

/**
 * OtherEcgReportParameterType.otherList is empty, so this yields only the five complex types from
 * EcgComplexParameterType.otherList.
 */
fun EcgReportParameterType.Companion.getOtherList(): List<EcgReportParameterType> =
    EcgComplexParameterType.otherList + OtherEcgReportParameterType.otherList

/**
 * Delegates to the private per-enum order tables; any other implementation of
 * EcgReportParameterType gets Int.MIN_VALUE and so sorts ahead of heart-rate minimum (0) in an
 * ascending sort.
 */
fun EcgReportParameterType.getParameterOrder(): Int =
    when (this) {
        is EcgComplexParameterType -> this.parametersOrder
        is OtherEcgReportParameterType -> this.parametersOrder
        else -> Int.MIN_VALUE
    }

/**
 * Only the three heart-rate types answer true; complex types never count as heart-rate parameters.
 */
fun EcgReportParameterType.isHRSuggested(): Boolean =
    when (this) {
        is EcgComplexParameterType -> false
        is OtherEcgReportParameterType -> this.isHRSuggested
        else -> false
    }

/**
 * Type-level check with no lead involved; REF_P, REF_QRS, REF_T and BASELINE are in neither
 * complex list, so they are neither suggested nor other.
 */
fun EcgReportParameterType.isSuggested(): Boolean =
    when (this) {
        is EcgComplexParameterType -> this.isSuggested
        is OtherEcgReportParameterType -> this.isSuggested
        else -> false
    }

/**
 * Mirrors isSuggested over the other lists; every OtherEcgReportParameterType answers false
 * because its other list is empty.
 */
fun EcgReportParameterType.isOther(): Boolean =
    when (this) {
        is EcgComplexParameterType -> this.isOther
        is OtherEcgReportParameterType -> this.isOther
        else -> false
    }

/**
 * True only for T_POLARITY and T_SYMMETRY, both of which also sit in allSuggestedList, so a T
 * parameter is always suggested as well.
 */
fun EcgReportParameterType.isTParameter(): Boolean =
    when (this) {
        is EcgComplexParameterType -> false
        is OtherEcgReportParameterType -> this.isTParameter
        else -> false
    }

/**
 * Each read builds a new ten-entry list and scans it linearly.
 */
val EcgComplexParameterType.isSuggested: Boolean
    get() = EcgComplexParameterType.suggestedList.contains(this)

val EcgComplexParameterType.isOther: Boolean
    get() = EcgComplexParameterType.otherList.contains(this)

/**
 * The order table below is an exhaustive when over seven constants, and all seven appear in
 * allSuggestedList, so this is true for every OtherEcgReportParameterType.
 */
val OtherEcgReportParameterType.isSuggested: Boolean
    get() = OtherEcgReportParameterType.allSuggestedList.contains(this)

val OtherEcgReportParameterType.isHRSuggested: Boolean
    get() = OtherEcgReportParameterType.hrSuggestedList.contains(this)

val OtherEcgReportParameterType.isTParameter: Boolean
    get() = OtherEcgReportParameterType.tParameterList.contains(this)

val OtherEcgReportParameterType.isOther: Boolean
    get() = OtherEcgReportParameterType.otherList.contains(this)

/**
 * A complex parameter is suggested only when its type is in the suggested list and its lead is D2;
 * AMP_R on D2 is suggested, and AMP_R on any other lead is not. Custom parameters are never
 * suggested.
 */
fun EcgReportParameter.isSuggested(): Boolean =
    when (this) {
        is EcgReportParameter.V1.Complex -> lead == EcgLead.D2 && parameterType.isSuggested
        is EcgReportParameter.V1.Other -> parameterType.isSuggested
        is EcgReportParameter.V1.Custom -> false
    }

/**
 * Lead plays no part here; only Other parameters whose type is a heart-rate type qualify.
 */
fun EcgReportParameter.isHRSuggested(): Boolean =
    when (this) {
        is EcgReportParameter.V1.Complex -> false
        is EcgReportParameter.V1.Other -> parameterType.isHRSuggested
        is EcgReportParameter.V1.Custom -> false
    }

/**
 * Only Other parameters can be T parameters, and only for the polarity and symmetry types.
 */
fun EcgReportParameter.isTParameter(): Boolean =
    when (this) {
        is EcgReportParameter.V1.Complex -> false
        is EcgReportParameter.V1.Other -> parameterType.isTParameter
        is EcgReportParameter.V1.Custom -> false
    }

/**
 * && binds tighter than ||, so a complex parameter is other when its type is in the other list, or
 * when a suggested type was taken from a lead other than D2 (AMP_R on a non-D2 lead lands here). A
 * complex REF_ or BASELINE parameter matches neither side and is neither suggested nor other.
 * Custom parameters always count as other.
 */
fun EcgReportParameter.isOther(): Boolean =
    when (this) {
        is EcgReportParameter.V1.Complex -> this.parameterType.isOther || this.parameterType.isSuggested && this.lead != EcgLead.D2
        is EcgReportParameter.V1.Other -> parameterType.isOther
        is EcgReportParameter.V1.Custom -> true
    }

/**
 * Listed as minimum, mean, maximum, matching order keys 0, 1 and 2.
 */
val OtherEcgReportParameterType.Companion.hrSuggestedList: List<OtherEcgReportParameterType>
    get() = listOf(
        OtherEcgReportParameterType.HR_MINIMUM,
        OtherEcgReportParameterType.HR_MEAN,
        OtherEcgReportParameterType.HR_MAXIMUM,
    )

/**
 * Order keys 5 and 8 place these right after the P-wave entries (3, 4) and after QRS duration (7)
 * respectively.
 */
val OtherEcgReportParameterType.Companion.axisSuggestedList: List<OtherEcgReportParameterType>
    get() = listOf(
        OtherEcgReportParameterType.P_AXIS,
        OtherEcgReportParameterType.QRS_AXIS,
    )

/**
 * Lists polarity before symmetry, while allSuggestedList puts symmetry first; membership checks
 * ignore this, but the lists handed to callers differ in order.
 */
val OtherEcgReportParameterType.Companion.tParameterList: List<OtherEcgReportParameterType>
    get() = listOf(
        OtherEcgReportParameterType.T_POLARITY,
        OtherEcgReportParameterType.T_SYMMETRY,
    )

/**
 * Heart-rate, axis and the two T-wave types together make seven entries, covering every
 * OtherEcgReportParameterType constant.
 */
val OtherEcgReportParameterType.Companion.allSuggestedList: List<OtherEcgReportParameterType>
    get() = hrSuggestedList + axisSuggestedList + listOf(
        OtherEcgReportParameterType.T_SYMMETRY,
        OtherEcgReportParameterType.T_POLARITY,
    )

/**
 * Empty, so isOther is false for every OtherEcgReportParameterType and getOtherList gains nothing
 * from this enum.
 */
val OtherEcgReportParameterType.Companion.otherList: List<OtherEcgReportParameterType>
    get() = emptyList()

/**
 * The ten complex types shown by default; membership makes a complex parameter suggested only when
 * paired with lead D2, otherwise it becomes other.
 */
val EcgComplexParameterType.Companion.suggestedList: List<EcgComplexParameterType>
    get() = listOf(
        EcgComplexParameterType.DUR_P,
        EcgComplexParameterType.DUR_QRS,
        EcgComplexParameterType.INT_PR,
        EcgComplexParameterType.INT_QT,
        EcgComplexParameterType.AMP_P,
        EcgComplexParameterType.AMP_Q,
        EcgComplexParameterType.AMP_R,
        EcgComplexParameterType.AMP_S,
        EcgComplexParameterType.AMP_T,
        EcgComplexParameterType.GAP_ST,
    )

/**
 * Five complex types that count as other on any lead; REF_P, REF_QRS, REF_T and BASELINE belong to
 * neither this list nor the suggested one.
 */
val EcgComplexParameterType.Companion.otherList: List<EcgComplexParameterType>
    get() = listOf(
        EcgComplexParameterType.DUR_T,
        EcgComplexParameterType.INT_QT_C,
        EcgComplexParameterType.SEG_ST,
        EcgComplexParameterType.SEG_PR,
        EcgComplexParameterType.INTEGRAL_T,
    )


/**
 * These keys interleave with the complex table below into one sequence from 0 to 21: heart rate
 * first, each axis next to its wave, T-wave descriptors last.
 */
private val OtherEcgReportParameterType.parametersOrder: Int
    get() {
        return when (this) {
            OtherEcgReportParameterType.HR_MINIMUM -> 0
            OtherEcgReportParameterType.HR_MEAN -> 1
            OtherEcgReportParameterType.HR_MAXIMUM -> 2
            OtherEcgReportParameterType.P_AXIS -> 5
            OtherEcgReportParameterType.QRS_AXIS -> 8
            OtherEcgReportParameterType.T_SYMMETRY -> 20
            // The when has no else branch, so a new OtherEcgReportParameterType constant stops
            // compilation here until it gets an order key.
            OtherEcgReportParameterType.T_POLARITY -> 21
        }
    }

/**
 * Keys 3, 4, 6, 7 and 9 to 19 fill the gaps left by the other table.
 */
private val EcgComplexParameterType.parametersOrder: Int
    get() {
        return when (this) {
            EcgComplexParameterType.DUR_P -> 3
            EcgComplexParameterType.AMP_P -> 4
            EcgComplexParameterType.INT_PR -> 6
            EcgComplexParameterType.DUR_QRS -> 7
            EcgComplexParameterType.AMP_Q -> 9
            EcgComplexParameterType.AMP_R -> 10
            EcgComplexParameterType.AMP_S -> 11
            EcgComplexParameterType.INT_QT -> 12
            EcgComplexParameterType.AMP_T -> 13
            EcgComplexParameterType.GAP_ST -> 14
            EcgComplexParameterType.INT_QT_C -> 15
            EcgComplexParameterType.SEG_ST -> 16
            EcgComplexParameterType.SEG_PR -> 17
            EcgComplexParameterType.DUR_T -> 18
            EcgComplexParameterType.INTEGRAL_T -> 19
            // The three reference types and BASELINE all take Int.MAX_VALUE, so they tie with each
            // other and with custom parameters at the end of an ascending order.
            EcgComplexParameterType.REF_P -> Int.MAX_VALUE
            EcgComplexParameterType.REF_QRS -> Int.MAX_VALUE
            EcgComplexParameterType.REF_T -> Int.MAX_VALUE
            EcgComplexParameterType.BASELINE -> Int.MAX_VALUE
        }
    }

/**
 * Unlike getParameterOrder on a type, this gives custom parameters Int.MAX_VALUE, so they sort
 * after every typed parameter except the reference and baseline ones, with which they tie; ties
 * keep their prior order only under a stable sort.
 */
val EcgReportParameter.parameterOrder: Int
    get() {
        return when (this) {
            is EcgReportParameter.V1.Complex -> this.parameterType.parametersOrder
            is EcgReportParameter.V1.Other -> this.parameterType.parametersOrder
            is EcgReportParameter.V1.Custom -> Int.MAX_VALUE
        }
    }

/**
 * Null only for custom parameters, which carry a free-text name instead of a type.
 */
val EcgReportParameter.ecgReportParameterType: EcgReportParameterType?
    get() {
        return when (this) {
            is EcgReportParameter.V1.Complex -> this.parameterType
            is EcgReportParameter.V1.Other -> this.parameterType
            is EcgReportParameter.V1.Custom -> null
        }
    }

/**
 * Complex and Other parameters get their lead name in parentheses before the type title when the
 * parameter is not suggested and its lead is present and not D2; AMP_R on a lead L renders as "(L)
 * " followed by the AMP_R title, AMP_R on D2 as the title alone.
 */
@OptIn(ExperimentalResourceApi::class)
fun EcgReportParameter.getTitle(abbreviated: Boolean = true): AnnotatedString =
    when (this) {
        is EcgReportParameter.V1.Complex -> {
            // Copied into a local val so the null check below can smart-cast it inside the builder
            // lambda.
            val lead = this.lead
            buildAnnotatedString {
                if (isSuggested().not() && lead != null && lead != EcgLead.D2) {
                    append("(${lead.name}) ")
                }
                // The abbreviated flag passes straight through, so the lead prefix appears the
                // same way in both full and short titles.
                append(parameterType.getTitle(abbreviated))
            }
        }

        is EcgReportParameter.V1.Other -> {
            val lead = this.lead
            buildAnnotatedString {
                // isSuggested is true for every Other parameter, so this condition never adds a
                // lead prefix in this branch.
                if (isSuggested().not() && lead != null && lead != EcgLead.D2) {
                    append("(${lead.name}) ")
                }
                append(parameterType.getTitle(abbreviated))
            }
        }

        is EcgReportParameter.V1.Custom -> buildAnnotatedString {
            // Custom titles are plain text: abbreviated has no effect and no style is added.
            append(name)
        }
    }

/**
 * Each case passes a full-name resource plus two short parts, and
 * getAnnotatedStringFromTranslatedInfos decides which to render. Cases on the same wave share a
 * resource, for example DUR_P, AMP_P and REF_P all pass p_parameter and differ only in the measure
 * resource.
 */
@OptIn(ExperimentalResourceApi::class)
fun EcgComplexParameterType.getTitle(abbreviated: Boolean = true): AnnotatedString =
    getAnnotatedStringFromTranslatedInfos(
        when (this) {
            EcgComplexParameterType.DUR_P -> TranslatedInfos(
                Res.string.p_duration,
                Res.string.p_parameter,
                Res.string.duration_abbreviation,
            )

            EcgComplexParameterType.AMP_P -> TranslatedInfos(
                Res.string.p_amplitude,
                Res.string.p_parameter,
                Res.string.amplitude_abbreviation,
            )

            EcgComplexParameterType.INT_PR -> TranslatedInfos(
                Res.string.pq_interval,
                Res.string.pq_parameter,
                Res.string.interval_abbreviation,
            )

            EcgComplexParameterType.DUR_QRS -> TranslatedInfos(
                Res.string.qrs_duration,
                Res.string.qrs_parameter,
                Res.string.duration_abbreviation,
            )

            EcgComplexParameterType.AMP_Q -> TranslatedInfos(
                Res.string.q_amplitude,
                Res.string.q_parameter,
                Res.string.amplitude_abbreviation,
            )

            EcgComplexParameterType.AMP_R -> TranslatedInfos(
                Res.string.r_amplitude,
                Res.string.r_parameter,
                Res.string.amplitude_abbreviation,
            )

            EcgComplexParameterType.AMP_S -> TranslatedInfos(
                Res.string.s_amplitude,
                Res.string.s_parameter,
                Res.string.amplitude_abbreviation,
            )

            EcgComplexParameterType.INT_QT -> TranslatedInfos(
                Res.string.qt_interval,
                Res.string.qt_parameter,
                Res.string.interval_abbreviation,
            )

            EcgComplexParameterType.AMP_T -> TranslatedInfos(
                Res.string.t_amplitude,
                Res.string.t_parameter,
                Res.string.amplitude_abbreviation,
            )

            EcgComplexParameterType.GAP_ST -> TranslatedInfos(
                Res.string.gap_st,
                Res.string.st_parameter,
                Res.string.gap_abbreviation,
            )

            EcgComplexParameterType.INT_QT_C -> TranslatedInfos(
                Res.string.qtc_interval,
                Res.string.qtc_parameter,
                Res.string.interval_abbreviation,
            )

            EcgComplexParameterType.SEG_ST -> TranslatedInfos(
                Res.string.st_segment,
                Res.string.st_parameter,
                Res.string.segment_abbreviation,
            )

            EcgComplexParameterType.SEG_PR -> TranslatedInfos(
                Res.string.pq_segment,
                Res.string.pq_parameter,
                Res.string.segment_abbreviation,
            )

            EcgComplexParameterType.DUR_T -> TranslatedInfos(
                Res.string.t_duration,
                Res.string.t_parameter,
                Res.string.duration_abbreviation,
            )

            EcgComplexParameterType.INTEGRAL_T -> TranslatedInfos(
                Res.string.integral_t,
                Res.string.t_parameter,
                Res.string.integral,
            )

            EcgComplexParameterType.REF_P -> TranslatedInfos(
                Res.string.reference_p,
                Res.string.p_parameter,
                Res.string.reference_abbreviation,
            )

            EcgComplexParameterType.REF_QRS -> TranslatedInfos(
                Res.string.reference_qrs,
                Res.string.qrs_parameter,
                Res.string.reference_abbreviation,
            )

            EcgComplexParameterType.REF_T -> TranslatedInfos(
                Res.string.reference_t,
                Res.string.t_parameter,
                Res.string.reference_abbreviation,
            )

            // Only one resource is passed, so whether a short form exists depends on the
            // TranslatedInfos defaults; with null defaults the full baseline title is shown even
            // when abbreviated is true.
            EcgComplexParameterType.BASELINE -> TranslatedInfos(
                Res.string.baseline,
            )
        },
        abbreviated,
    )

/**
 * Dispatches to the enum-specific overloads; any other implementation gets an empty
 * AnnotatedString instead of an error.
 */
@OptIn(ExperimentalResourceApi::class)
fun EcgReportParameterType.getTitle(
    abbreviated: Boolean = true,
): AnnotatedString =
    when (this) {
        is EcgComplexParameterType -> this.getTitle(abbreviated)
        is OtherEcgReportParameterType -> this.getTitle(abbreviated)
        else -> buildAnnotatedString { }
    }

/**
 * Same dispatch as getTitle; unknown implementations give an empty description.
 */
@OptIn(ExperimentalResourceApi::class)
fun EcgReportParameterType.getDescription(): AnnotatedString =
    when (this) {
        is EcgComplexParameterType -> this.getDescription()
        is OtherEcgReportParameterType -> this.getDescription()
        else -> buildAnnotatedString { }
    }

/**
 * Each description is a single resource rendered without styling, so there is no abbreviated form.
 */
@OptIn(ExperimentalResourceApi::class)
fun EcgComplexParameterType.getDescription(): AnnotatedString =
    getAnnotatedStringFromResource(
        when (this) {
            // The when has no else, so every EcgComplexParameterType constant must map to a
            // resource here or the file does not compile.
            EcgComplexParameterType.DUR_P -> Res.string.p_duration_explanation
            EcgComplexParameterType.AMP_P -> Res.string.p_amplitude_explanation
            EcgComplexParameterType.INT_PR -> Res.string.pq_interval
            EcgComplexParameterType.DUR_QRS -> Res.string.qrs_duration_explanation
            EcgComplexParameterType.AMP_Q -> Res.string.q_amplitude_explanation
            EcgComplexParameterType.AMP_R -> Res.string.r_amplitude_explanation
            EcgComplexParameterType.AMP_S -> Res.string.s_amplitude_explanation
            EcgComplexParameterType.INT_QT -> Res.string.qt_interval
            EcgComplexParameterType.AMP_T -> Res.string.t_amplitude_explanation
            EcgComplexParameterType.GAP_ST -> Res.string.gap_st
            EcgComplexParameterType.INT_QT_C -> Res.string.qtc_interval_explanation
            EcgComplexParameterType.SEG_ST -> Res.string.st_segment
            EcgComplexParameterType.SEG_PR -> Res.string.pq_segment
            EcgComplexParameterType.DUR_T -> Res.string.t_duration_explanation
            EcgComplexParameterType.INTEGRAL_T -> Res.string.t_integral_explanation
            EcgComplexParameterType.REF_P -> Res.string.p_reference_explanation
            EcgComplexParameterType.REF_QRS -> Res.string.qrs_reference_explanation
            EcgComplexParameterType.REF_T -> Res.string.t_reference_explanation
            EcgComplexParameterType.BASELINE -> Res.string.baseline_explanation
        },
    )

/**
 * Heart-rate types carry short forms, whereas the axis and T-wave types pass a single resource and
 * are treated like BASELINE in the complex table.
 */
@OptIn(ExperimentalResourceApi::class)
fun OtherEcgReportParameterType.getTitle(abbreviated: Boolean = true): AnnotatedString =
    getAnnotatedStringFromTranslatedInfos(
        when (this) {
            OtherEcgReportParameterType.HR_MINIMUM -> TranslatedInfos(
                Res.string.min_hr,
                Res.string.heart_rate_abbreviation,
                Res.string.minimum_abbreviation,
            )

            OtherEcgReportParameterType.HR_MEAN -> TranslatedInfos(
                Res.string.mean_hr,
                Res.string.heart_rate_abbreviation,
                Res.string.mean_abbreviation,
            )

            OtherEcgReportParameterType.HR_MAXIMUM -> TranslatedInfos(
                Res.string.max_hr,
                Res.string.heart_rate_abbreviation,
                Res.string.maximum_abbreviation,
            )

            OtherEcgReportParameterType.P_AXIS -> TranslatedInfos(
                Res.string.p_axis,
            )

            OtherEcgReportParameterType.QRS_AXIS -> TranslatedInfos(
                Res.string.qrs_axis,
            )

            OtherEcgReportParameterType.T_SYMMETRY -> TranslatedInfos(
                Res.string.t_symmetry,
            )

            OtherEcgReportParameterType.T_POLARITY -> TranslatedInfos(
                Res.string.t_polarity,
            )
        },
        abbreviated,
    )

/**
 * Several cases use the same resource as the title, so for those types the description and the
 * full title show the same text.
 */
@OptIn(ExperimentalResourceApi::class)
fun OtherEcgReportParameterType.getDescription(): AnnotatedString =
    getAnnotatedStringFromResource(
        when (this) {
            OtherEcgReportParameterType.HR_MINIMUM -> Res.string.heart_rate_minimum
            OtherEcgReportParameterType.HR_MEAN -> Res.string.heart_rate_mean
            OtherEcgReportParameterType.HR_MAXIMUM -> Res.string.heart_rate_maximum
            OtherEcgReportParameterType.P_AXIS -> Res.string.p_axis
            OtherEcgReportParameterType.QRS_AXIS -> Res.string.qrs_axis
            OtherEcgReportParameterType.T_SYMMETRY -> Res.string.t_symmetry
            OtherEcgReportParameterType.T_POLARITY -> Res.string.t_polarity
        },
    )

/**
 * Turns a chosen T-wave polarity into display text; IRRELEVANT and NOT_SELECTED share their
 * resources with TSymmetryEcgReport.
 */
@OptIn(ExperimentalResourceApi::class)
fun TPolarityEcgReport.getTitle(): AnnotatedString =
    getAnnotatedStringFromResource(
        when (this) {
            TPolarityEcgReport.POSITIVE -> Res.string.positive
            TPolarityEcgReport.NEGATIVE -> Res.string.negative
            TPolarityEcgReport.BIPHASIC -> Res.string.biphasic
            TPolarityEcgReport.IRRELEVANT -> Res.string.irrelevant
            TPolarityEcgReport.NOT_SELECTED -> Res.string.not_selected_text
        },
    )

/**
 * Symmetry labels follow the same single-resource path as polarity, with no abbreviation or
 * styling.
 */
@OptIn(ExperimentalResourceApi::class)
fun TSymmetryEcgReport.getTitle(): AnnotatedString =
    getAnnotatedStringFromResource(
        when (this) {
            TSymmetryEcgReport.SYMMETRIC -> Res.string.symmetric
            TSymmetryEcgReport.ASYMMETRIC -> Res.string.asymmetric
            TSymmetryEcgReport.IRRELEVANT -> Res.string.irrelevant
            TSymmetryEcgReport.NOT_SELECTED -> Res.string.not_selected_text
        },
    )

/**
 * The short form needs abbreviation and subAbbreviation both non-null and abbreviated true; if
 * either part is null the full title is used even when a short form was asked for. In the short
 * form the abbreviation is plain text and the subAbbreviation follows in scriptStyleSub, yielding
 * one string with a subscript tail. runBlocking waits on each suspend getString call, so this
 * blocks its caller until the strings load.
 */
@OptIn(ExperimentalResourceApi::class)
private fun getAnnotatedStringFromTranslatedInfos(
    translatedInfos: TranslatedInfos,
    abbreviated: Boolean,
): AnnotatedString =
    runBlocking {
    buildAnnotatedString {
            if (translatedInfos.abbreviation != null && translatedInfos.subAbbreviation != null && abbreviated) {
                append(getString(translatedInfos.abbreviation))
                // Only text appended inside this block gets the subscript style; the abbreviation
                // before it keeps the surrounding style.
                withStyle(scriptStyleSub) {
                    append(getString(translatedInfos.subAbbreviation))
                }
            } else {
                append(getString(translatedInfos.title))
            }
        }
    }

/**
 * Same blocking lookup for a single resource with no styling; descriptions and the T-wave value
 * labels go through here.
 */
@OptIn(ExperimentalResourceApi::class)
private fun getAnnotatedStringFromResource(resource: StringResource): AnnotatedString =
    runBlocking {
        // The result holds exactly one unstyled span of the resolved text.
        buildAnnotatedString {
            append(getString(resource))
        }
    }

// Subscript style used for the sub-abbreviation part of a title
private val scriptStyleSub = SpanStyle(
    fontSize = 10.sp,
    baselineShift = BaselineShift.Subscript,
)
