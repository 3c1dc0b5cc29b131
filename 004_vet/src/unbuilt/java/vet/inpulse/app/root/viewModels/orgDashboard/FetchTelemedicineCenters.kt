package vet.inpulse.app.root.viewModels.orgDashboard

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

/**
 * Llamada a la API ([IncloudApi.getTelemedicineCentersFromOrganization]) para obtener
 * la lista de centros de telemedicina de la organización.
 *
 * ### Descripción
 * Función de extensión sobre [OrgTelemedicineCenterDetailViewModel] que delega la
 * consulta a la API. No guarda el resultado; lo devuelve al llamador.
 *
 * ### Retorno
 * Puede suspenderse y devuelve el [ApiResult2] de la llamada, con la lista de
 * [IncloudTelemedicineCenterDTO] si tuvo éxito.
 */
suspend fun OrgTelemedicineCenterDetailViewModel.fetchTelemedicineCenters(): ApiResult2<List<IncloudTelemedicineCenterDTO>, Unit> {
  // Each call queries the API again with the view model's current orgId; nothing is cached here,
  // so callers decide when to refresh. A failure's error type is Unit, so it carries no details to
  // show.
  return api.getTelemedicineCentersFromOrganization(orgId)
}
