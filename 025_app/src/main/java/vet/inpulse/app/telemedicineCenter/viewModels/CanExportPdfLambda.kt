/*
 * Allows PDF export if the file is external or the report has a URL; a null report counts as no
 * URL.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal class CanExportPdfLambda {
    suspend operator fun invoke(
        isCurrentFileExternal: Boolean,
        report: IncloudTelemedicineReportRequestDTO?
    ) =
        isCurrentFileExternal || report?.reportUrl != null
}
