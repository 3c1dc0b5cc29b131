/*
 * Declares the Koin dependency graph for the registration screens, plus a logger module registered
 * under the name "Registration". The graph is built by registrationKoinModules, which must be
 * loaded before any of these classes can be resolved.
 */
package vet.inpulse.app.registration

import kotlin.uuid.Uuid
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import vet.inpulse.app.registration.viewModels.RegistrationViewModel
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentListViewModel
import vet.inpulse.app.registration.viewModels.owners.OwnerListViewModel
import vet.inpulse.app.registration.viewModels.patients.PatientListViewModel
import vet.inpulse.app.registration.viewModels.records.RecordListViewModel
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineReportRequestController
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineReportRequestControllerImpl
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianListViewModel
import vet.inpulse.app.shared.utils.keyedFactory
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

val registrationLogModule: LoggerModule = InpulseLogger.register("Registration")

fun registrationKoinModules(): Module = module {
    // singleOf builds the event bus once per Koin application, so every consumer shares the same
    // instance.
    singleOf(::RegistrationAppEventBus)
    // A new controller is built on every request, and the caller must pass the Uuid as the first
    // parameter, for example get { parametersOf(id) }.
    factory<TelemedicineReportRequestController> { (id: Uuid) -> TelemedicineReportRequestControllerImpl(id) }

    // These two view models are singletons, so their state is shared by every caller, unlike the
    // keyed ones below.
    single { RegistrationViewModel() }
    single { RecordListViewModel() }
    // Keyed factories reuse one instance per key passed as the first parameter
    keyedFactory { PatientListViewModel() }
    keyedFactory { OwnerListViewModel() }
    keyedFactory { VeterinarianListViewModel() }
    keyedFactory { EstablishmentListViewModel() }
}
