package vet.inpulse.app.root.viewModels.orgDashboard

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.ListOrganizationReportEmailsSuccess

/**
 * Llamada a la API ([IncloudApi.listOrganizationReportEmails]) para obtener los
 * emails de informes de la organización.
 *
 * ### Descripción
 * Función de extensión sobre [OrgTelemedicineCenterDetailViewModel] que delega la
 * consulta a la API. No guarda el resultado; lo devuelve al llamador.
 *
 * ### Retorno
 * Puede suspenderse y devuelve el [ApiResult2] de la llamada, con un
 * [ListOrganizationReportEmailsSuccess] si tuvo éxito.
 */
suspend fun OrgTelemedicineCenterDetailViewModel.fetchReportEmails(): ApiResult2<ListOrganizationReportEmailsSuccess, Unit> {
  // The emails are not stored on the view model, so the caller must apply the result itself. A
  // failed result carries Unit, meaning callers cannot tell one kind of error from another.
  return api.listOrganizationReportEmails(orgId)
}
