/*
 * Tests clinic administration against the backend stub, whose default seed gets one more user. The
 * tests cover inviting that user and accepting as them, and the rules the server keeps for the
 * last owner and for report e-mails. They also cover the cropped logo upload and the monthly
 * report list with its PDF download. Calls go partly through view models and partly straight to
 * IncloudApi, and results are checked against the stub's store or HTTP responses. Acting as
 * another user means signing in again through the test browser and clearing the API client's token
 * first.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import com.attafitamim.krop.core.crop.CropResult
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.github.vinceglb.filekit.PlatformFile
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.root.screens.orgDashboard.applyCropResult
import vet.inpulse.app.root.viewModels.OrgDashboardControlViewModel
import vet.inpulse.app.root.viewModels.telemedControl.ReportPdfState
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.requestReportOnNewRecord
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.AddOrganizationReportEmailError
import vet.inpulse.core.client.apis.incloud.ExamStatusEnum
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType
import vet.inpulse.core.client.apis.incloud.RemoveUserFromOrganizationError
import vet.inpulse.shared.utils.toUuid
import vet.inpulse.stubs.backend.BackendStubConfig
import vet.inpulse.stubs.backend.Store
import vet.inpulse.stubs.backend.User

/** J15: a clinic's owner invites a veterinarian, who joins; members, permissions and report e-mails. */
class ClinicAdministrationTest {
    /**
     * port = 0 lets the stub take a free port; the added user is the one invited, and their e-mail
     * and password are what the browser signs in with later.
     */
    private val program = AppTestEnvironment(
        BackendStubConfig(port = 0, seed = {
            Store.defaultSeed().also { it.users += User("b0b00000-0000-4000-8000-000000000002", "joao@example.com", "João Prado", "joao") }
        })
    )

    @AfterTest
    fun stop() = program.close()

    @Test
    fun anInvitedVetJoinsTheClinicAndTheLastOwnerStays(): Unit = runBlocking {
        // The signed-in clinic's id, as a Uuid, is the organization every later call targets.
        val orgId = program.signInToClinic().id.toUuid()
        val api = program.koin.get<IncloudApi>()

        val invite = InviteVetToOrganizationViewModel(orgId)
        invite.onEmailChanged("joao@example.com")
        // Subscribed before sendInvite so its single notification cannot be missed.
        val sent = async(start = CoroutineStart.UNDISPATCHED) { invite.notifications.first() }
        invite.sendInvite()
        assertEquals(OrgInviteVetNotification.InvitedVetSuccessfully, withTimeout(5.seconds) { sent.await() })
        // Once the invite lands, the pending list must hold only the invited address.
        assertEquals(listOf("joao@example.com"), withTimeout(5.seconds) { invite.pendingInvites.first { it.isNotEmpty() } })
        invite.onEmailChanged("vet@example.com")
        val refused = async(start = CoroutineStart.UNDISPATCHED) { invite.notifications.first() }
        invite.sendInvite()
        // This second address must be refused as AlreadyMember, and that refusal is the next
        // notification.
        assertEquals(OrgInviteVetNotification.AlreadyMember, withTimeout(5.seconds) { refused.await() })

        // The clinic's only owner can neither leave nor lose the permission.
        val me = program.koin.get<AuthenticationManager>().currentUserId.value!!.toUuid()
        // The cast makes any other error kind, or no error at all, fail the test before the cause
        // is compared.
        assertEquals(RemoveUserFromOrganizationError.LastAdmin, (api.removeUserFromOrganization(orgId, me).error as ApiError.EndpointError).cause)
        // For the permission downgrade, only the error's kind is checked, not its cause.
        assertIs<ApiError.EndpointError<*>>(api.editUserPermissionInOrganization(orgId, me, OrganizationUserPermissionType.USER).error)

        // Report e-mails: a malformed address is refused, a good one listed once.
        assertEquals(AddOrganizationReportEmailError.InvalidEmail, (api.addOrganizationReportEmail(orgId, "recepcao").error as ApiError.EndpointError).cause)
        // A null error means the add succeeded; the same address again must give AlreadyExists,
        // and the list then holds it just once.
        assertEquals(null, api.addOrganizationReportEmail(orgId, "recepcao@clinica.example").error)
        assertEquals(AddOrganizationReportEmailError.AlreadyExists, (api.addOrganizationReportEmail(orgId, "recepcao@clinica.example").error as ApiError.EndpointError).cause)
        assertEquals(listOf("recepcao@clinica.example"), api.listOrganizationReportEmails(orgId).success!!.emails)

        // The vet signs in and accepts; the clinic then lists both.
        program.browser.user = "joao@example.com"
        program.browser.password = "joao"
        // Signs in through the test browser with the user and password set just above.
        program.koin.get<AuthenticationManager>().signInDesktop().getOrThrow()
        // The desktop program closes on sign-out; in this one process the client drops the old user's token.
        api.clearToken()
        // single requires exactly one pending invite for the new user.
        val mine = api.getMyInvitesToJoinOrganization().success!!.invites.single()
        assertEquals(null, api.acceptMyInviteToJoinOrganization(mine.inviteId).error)
        // Compared as a whole list, in the server's order: the existing owner, then the joined vet
        // with plain USER permission.
        assertEquals(
            listOf("Ana Souza" to OrganizationUserPermissionType.OWNER, "João Prado" to OrganizationUserPermissionType.USER),
            api.getListUsersOrganization(orgId).success!!.users.map { it.name to it.permission },
        )
    }

    @Test
    fun theCroppedClinicLogoIsTheOneUploaded(): Unit = runBlocking {
        val orgId = program.signInToClinic().id.toUuid()
        val dashboard = OrgDashboardControlViewModel(orgId)
        withTimeout(10.seconds) { dashboard.orgInfo.first { it != null } }
        // The cropper's result for a picked image: the preview then shows, and confirm uploads, this crop.
        val selected = mutableStateOf<PlatformFile?>(null)
        // A 12 by 8 bitmap goes through the screen's own helper, which must set selected; the !!
        // on the next line fails otherwise.
        applyCropResult(CropResult.Success(ImageBitmap(12, 8)), dashboard, selected)
        dashboard.confirmChangeLogo(selected.value!!)
        // Waits for either final state, so a failed upload shows as a message rather than a
        // timeout.
        val logo = withTimeout(20.seconds) { dashboard.logoState.first { it is LogoState.Ready || it is LogoState.Failed } }
        val url = assertIs<LogoState.Ready>(logo, logo.toString()).url
        // The stored object is found by matching the end of the logo URL against the store keys;
        // single requires exactly one match.
        val stored = program.backend.backend.store.read { s -> s.objects.entries.single { url.endsWith(it.key) }.value }
        val image = ImageIO.read(Base64.getDecoder().decode(stored.data).inputStream())
        // The decoded image keeping 12 by 8 shows that the crop itself was uploaded.
        assertEquals(12 to 8, image.width to image.height)
    }

    @Test
    fun theClinicsMonthlyReportIsMadeFromItsRequestsAndListed(): Unit = runBlocking {
        val orgId = program.signInToClinic().id.toUuid()
        // Creates a record and a report request for the signed-in clinic, which gives this month
        // one waiting exam.
        program.requestReportOnNewRecord()
        // The reports screen opens on this month: none listed yet, so it has the month's made, then lists it.
        val reports = OrganizationReportDetailViewModel(orgId)
        // Either final status ends the wait; an Error then fails the Success assertion with its
        // text.
        val status = withTimeout(20.seconds) {
            reports.listStatus.first { it is OrganizationReportDetailStatus.Success || it is OrganizationReportDetailStatus.Error }
        }
        val exam = assertIs<OrganizationReportDetailStatus.Success>(status, status.toString()).itemList.single()
        assertEquals("Rex" to ExamStatusEnum.WAITING, exam.patientName to exam.status)
        assertEquals(1, reports.uiState.value!!.totalWaiting)
        // Its PDF, as "download" fetches it.
        val pdf = program.koin.get<HttpClient>().get(reports.reportUrl.value!!).readRawBytes()
        // The first four bytes must be the PDF file header.
        assertEquals("%PDF", pdf.decodeToString(0, 4))
        // A report the server no longer has fails to download: its error page is not saved as the PDF.
        val gone = program.settings.appData / "gone.pdf"
        // A storage key the stub does not hold.
        reports.downloadReport("${program.backend.baseUrl}/storage/gone.pdf", gone)
        assertIs<ReportPdfState.Error>(withTimeout(20.seconds) { reports.reportPdfState.first { it is ReportPdfState.Error || it is ReportPdfState.Generated } })
        // The target file must not exist after the failure.
        assertFalse(program.settings.fileSystem.exists(gone))
    }
}
