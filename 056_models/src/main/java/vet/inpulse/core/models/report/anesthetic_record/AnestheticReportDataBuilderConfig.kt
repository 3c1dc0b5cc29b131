/*
 * Groups three integer limits with defaults; callers override single fields by named arguments or
 * copy().
 */
package vet.inpulse.core.models.report.anesthetic_record

data class AnestheticReportDataBuilderConfig(
    val discontinuityGapLimit: Int = 10000,
    val maxNumberPoints: Int = 20,
    val maxNumberHrvPoints: Int = 40,
)
