/*
 * Binds the shared event bus type to RegistrationAppEvent, adding no members of its own.
 */
package vet.inpulse.app.registration

import vet.inpulse.app.shared.utils.DefaultAppEventBus

class RegistrationAppEventBus : DefaultAppEventBus<RegistrationAppEvent>()
