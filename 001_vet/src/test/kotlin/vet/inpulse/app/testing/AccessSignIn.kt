package vet.inpulse.app.testing

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.auth.toAccessOption
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.shared.utils.toUuid

/**
 * Signs in through the program's desktop flow (the stand-in browser fills in the login form) and
 * picks the access [pick] chooses among the user's, as the access selection screen does; the local
 * database then opens that clinic's data (none for a telemedicine access), as RootViewModel does.
 */
fun AppTestEnvironment.signInWithAccess(pick: (Authentication.Valid) -> AccessOption): AccessOption = runBlocking {
    val auth = koin.get<AuthenticationManager>()
    // The cast throws if sign-in returns anything other than a valid authentication.
    pick(auth.signInDesktop().getOrThrow() as Authentication.Valid).also { changeAccess(it) }
}

/** The signed-in user changes to another of their accesses (drawer "Change access"). */
fun AppTestEnvironment.changeAccess(option: AccessOption) = runBlocking {
    val auth = koin.get<AuthenticationManager>()
    auth.changeAccessOption(option)
    // Waits until the new access is published, so the database switches only after the manager has
    // changed.
    auth.currentAccessOption.first { it == option }
    // A non-clinic access passes null, which leaves no clinic's data open.
    koin.get<ClientDataRepository>().changeOrganization((option as? AccessOption.Organization)?.id?.toUuid()).getOrThrow()
}

/** Signs in with the first clinic of the user as the access. */
fun AppTestEnvironment.signInToClinic(): AccessOption.Organization =
    signInWithAccess { it.organizations.first().toAccessOption() } as AccessOption.Organization

/** Signs in with the telemedicine access. */
fun AppTestEnvironment.signInToTelemedicine() {
    signInWithAccess { it.telemedicineCenters.first().toAccessOption() }
}
