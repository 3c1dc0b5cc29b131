package vet.inpulse.app.root.viewModels

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.CreateCustomerAsaasDTO
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.models.cloud.auth.Authentication

/** J16: a user creates a clinic with a device's serial number and links it to a telemedicine center. */
class CreateClinicTest {
    private val program = AppTestEnvironment()

    @AfterTest
    fun stop() = program.close()

    @Test
    fun aNewClinicIsLinkedByTheCentersCodeWhileThePaidCentralNeedsBilling(): Unit = runBlocking {
        program.signInToClinic()
        val create = CreateNewOrgDeviceSerialNumberViewModel()
        create.updateOrganizationName("Clínica Nova")
        create.updateDeviceSerialNumber("INM2-000123")
        val created = CompletableDeferred<Uuid>()
        // The new clinic's id arrives through a callback. The CompletableDeferred lets the test
        // await it with a timeout.
        create.registerBasicInfo { created.complete(it) }
        val orgId = withTimeout(5.seconds) { created.await() }
        // The refreshed sign-in has the new clinic among the user's accesses.
        val auth = program.koin.get<AuthenticationManager>().currentAuthentication.value as Authentication.Valid
        // Organization ids on the authentication are strings, so they are compared with
        // orgId.toString().
        assertTrue(auth.organizations.any { it.id == orgId.toString() && it.name == "Clínica Nova" }, auth.organizations.toString())

        // The INpulse central (no code) needs a paid account: the billing flow is asked for, and it refuses.
        val link = LinkOrgWithTelemedicineViewModel(orgId)
        val billingAsked = CompletableDeferred<Uuid>()
        // UNDISPATCHED makes first() collect before onAdvance emits.
        val notified = async(start = CoroutineStart.UNDISPATCHED) { link.notifications.first() }
        // onSuccess throws, so linking without billing fails the test.
        link.onAdvance(onSuccess = { error("linked without billing") }, onAsaasRequired = { id, _ -> billingAsked.complete(id) })
        assertEquals(orgId, withTimeout(5.seconds) { billingAsked.await() })
        assertEquals(LinkOrgWithTelemedicineNotification.MissingPaymentAccount, withTimeout(5.seconds) { notified.await() })
        val api = program.koin.get<IncloudApi>()
        val billing = api.createAsaasAndLinkWithTelemedicineCentralInpulse(orgId, customer())
        // The billing call is refused with Forbidden, so no paid link is made.
        assertIs<ApiError.Forbidden>(billing.error)

        // With the center's code it is linked, and the clinic can then ask that center for reports.
        link.updateReferenceCode("exemplo")
        val linked = CompletableDeferred<Uuid>()
        // The billing callback now throws: a center code must link without billing.
        link.onAdvance(onSuccess = { linked.complete(it) }, onAsaasRequired = { _, _ -> error("billing asked") })
        assertEquals(orgId, withTimeout(5.seconds) { linked.await() })
        assertEquals(listOf("Central de Telemedicina Exemplo"), api.getTelemedicineCentersFromOrganization(orgId).success!!.map { it.name })

        // The same device cannot create a second clinic.
        val again = CreateNewOrgDeviceSerialNumberViewModel()
        again.updateOrganizationName("Outra")
        // The serial differs from the first only in letter case and is still refused, so serials
        // match regardless of case.
        again.updateDeviceSerialNumber("inm2-000123")
        val refused = async(start = CoroutineStart.UNDISPATCHED) { again.notifications.first() }
        again.registerBasicInfo { error("created twice") }
        assertEquals(DeviceSerialNumberNotification.DeviceNotValid, withTimeout(5.seconds) { refused.await() })
    }

    private fun customer() = CreateCustomerAsaasDTO("Clínica Nova", "12345678000195", "financeiro@clinica.example", null, "10", "01001000")
}
