/*
 * Tests a telemedicine center's administration against the backend stub, whose default seed gets
 * one more user to invite as cardiologist. One test signs in with center access, sends the invite,
 * and checks the duplicate and last-admin refusals. It then acts as the invited user to accept,
 * and checks the member list. The other test makes a request as a clinic, switches to center
 * access, and walks the monthly reports from the summary down to one clinic's exams. listedReport
 * waits on the reports view model until it lists the wanted report type.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.changeAccess
import vet.inpulse.app.testing.requestReportOnNewRecord
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.app.testing.signInWithAccess
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.EditUserPermissionInTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.SummaryPerOrganizationDTO
import vet.inpulse.core.client.apis.incloud.TelemedicineCenterUserPermissionType
import vet.inpulse.shared.utils.toUuid
import vet.inpulse.stubs.backend.BackendStubConfig
import vet.inpulse.stubs.backend.Store
import vet.inpulse.stubs.backend.User

/** J14: a telemedicine center's admin invites a cardiologist, who accepts and joins the center. */
class TelemedicineCenterAdministrationTest {
    /**
     * port = 0 lets the stub take a free port; the added user is the one invited, and their e-mail
     * and password are what the test browser signs in with later.
     */
    private val program = AppTestEnvironment(
        BackendStubConfig(port = 0, seed = {
            Store.defaultSeed().also { it.users += User("c0d10000-0000-4000-8000-000000000001", "cardio@example.com", "Bruno Lima", "cardio") }
        })
    )

    @AfterTest
    fun stop() = program.close()

    @Test
    fun anInvitedCardiologistAcceptsAndJoinsTheCenter(): Unit = runBlocking {
        // The center id is read back from the API, which must list exactly one center for this
        // access.
        program.signInWithAccess { AccessOption.TelemedicineCenter }
        val api = program.koin.get<IncloudApi>()
        val centerId = api.getMyTelemedicineCenters().success!!.telemedicineCenters.single().id

        val invite = InviteCardiologistToTelemedicineViewModel(centerId)
        invite.onEmailChanged("cardio@example.com")
        invite.sendInvite()
        // Only the invited address of each pending invite is compared.
        assertEquals(listOf("cardio@example.com"), withTimeout(5.seconds) { invite.pendingInvites.first { it.isNotEmpty() } }.map { it.invitedEmail })
        // The same address twice is refused, and said so.
        invite.onEmailChanged("cardio@example.com")
        // Started before the second send so its AlreadyInvited notification is caught.
        val refused = async(start = CoroutineStart.UNDISPATCHED) { invite.notifications.first() }
        invite.sendInvite()
        assertEquals(InviteCardiologistToTelemedicineNotification.AlreadyInvited, withTimeout(5.seconds) { refused.await() })

        // The center's only admin cannot give up the permission.
        val me = program.koin.get<AuthenticationManager>().currentUserId.value!!.toUuid()
        // Downgrading the only admin to USER must fail with an endpoint error whose cause is
        // LastAdmin.
        val lastAdmin = assertIs<ApiError.EndpointError<*>>(api.editUserPermissionInTelemedicineCenter(centerId, me, TelemedicineCenterUserPermissionType.USER).error)
        assertEquals(EditUserPermissionInTelemedicineCenterError.LastAdmin, lastAdmin.cause)

        // The cardiologist signs in, sees the invitation and accepts it.
        program.browser.user = "cardio@example.com"
        program.browser.password = "cardio"
        program.koin.get<AuthenticationManager>().signInDesktop().getOrThrow()
        // The desktop program closes on sign-out; in this one process the client drops the old user's token.
        api.clearToken()
        // Calls now run as the cardiologist, who must have exactly one invite, for this center.
        val mine = api.getMyInvitesToTelemedicineCenters().success!!.invites.single()
        assertEquals(centerId, mine.telemedicineCenterId)
        assertEquals(null, api.acceptInviteToJoinTelemedicineCenter(mine.inviteId).error)
        // Once accepted, the invite is no longer listed.
        assertEquals(emptyList(), api.getMyInvitesToTelemedicineCenters().success!!.invites)

        // The center now has the cardiologist, without admin permission.
        val cardiologists = api.getCardiologistsFromTelemedicineCenter(centerId).success!!
        // The existing admin keeps isAdmin true, and the one who joined comes in without it.
        assertEquals(listOf("Ana Souza" to true, "Bruno Lima" to false), cardiologists.map { it.name to it.isAdmin })
    }

    @Test
    fun theCentersMonthlyReportsCountTheClinicsRequests(): Unit = runBlocking {
        val clinic = program.signInToClinic()
        // One report request made as the clinic before the switch to the center's access.
        program.requestReportOnNewRecord()
        program.changeAccess(AccessOption.TelemedicineCenter)
        val centerId = program.koin.get<IncloudApi>().getMyTelemedicineCenters().success!!.telemedicineCenters.single().id

        // The reports list opens on this month's summary, made when asked for.
        val reports = TelemedicineReportsViewModel(centerId)
        // The summary must list only this clinic, and it is compared whole, with the values 0, 0
        // and 1.
        val summary = listedReport<TelemedicineReport.Summary>(reports).item.reportData!!
        assertEquals(listOf(SummaryPerOrganizationDTO(clinic.name, 0, 0, 1)), summary.organizations)

        // Per clinic; the clinic's report opens with its exam.
        reports.changeFilter(reports.filter.value.filterNot { it is TelemedicineReportFilter.Type }.toSet() + TelemedicineReportFilter.Type(ReportCategory.CLINIC))
        val perClinic = listedReport<TelemedicineReport.Clinic>(reports).item
        assertEquals(clinic.id.toUuid(), perClinic.organizationId)
        // The month the list opened on is reused, so the detail view asks for the same month.
        val month = reports.filter.value.filterIsInstance<TelemedicineReportFilter.MonthYear>().single()
        val detail = TelemedicineReportDetailViewModel(centerId, perClinic.organizationId, month.year, month.month, ReportCategory.CLINIC)
        val exams = withTimeout(10.seconds) { detail.listStatus.first { it is ReportDetailListStatus.Success || it is ReportDetailListStatus.Error } }
        assertEquals(listOf("Rex"), assertIs<ReportDetailListStatus.Success>(exams, exams.toString()).itemList.map { it.patientName })
    }

    /** The one report [reports] lists once it lists a [T] (or fails to list). */
    private suspend inline fun <reified T : TelemedicineReport> listedReport(reports: TelemedicineReportsViewModel): T = withTimeout(20.seconds) {
        // Skips emissions whose first item is not a T, such as the list shown before a filter
        // change takes effect. An Error ends the wait and then fails the Success assertion, and
        // single requires that one report only.
        reports.listStatus.first { it is TelemedicineReportListStatus.Error || (it as? TelemedicineReportListStatus.Success)?.itemList?.firstOrNull() is T }
    }.let { assertIs<T>(assertIs<TelemedicineReportListStatus.Success>(it, it.toString()).itemList.single()) }
}
