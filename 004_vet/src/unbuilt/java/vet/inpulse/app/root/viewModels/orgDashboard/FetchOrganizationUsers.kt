package vet.inpulse.app.root.viewModels.orgDashboard

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.GetOrganizationUsersResponse

/**
 * Llamada a la API ([IncloudApi.getListUsersOrganization]) para obtener la lista
 * de usuarios de la organización.
 *
 * ### Descripción
 * Función de extensión sobre [OrgTelemedicineCenterDetailViewModel] que delega la
 * consulta a la API. No guarda el resultado; lo devuelve al llamador.
 *
 * ### Retorno
 * Puede suspenderse y devuelve el [ApiResult2] de la llamada, con un
 * [GetOrganizationUsersResponse.Success] si tuvo éxito.
 */
suspend fun OrgTelemedicineCenterDetailViewModel.fetchOrganizationUsers(): ApiResult2<GetOrganizationUsersResponse.Success, Unit> {
  // This uses the orgId held by the view model at call time. The users come back in the Success
  // wrapper rather than as a bare list, and a failure carries only Unit.
  return api.getListUsersOrganization(orgId)
}
