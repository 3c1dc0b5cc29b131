/*
 * Koin definition that caches results in the supplied map by first parameter, sharing one instance
 * per non-null key.
 */
package vet.inpulse.app.registration

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class RegistrationKeyedFactory3(
    private val vmMap: MutableMap<Any, Any?>,
    private val definition: (Scope, Any?) -> Any?
) : (Scope, ParametersHolder) -> Any? {
    override fun invoke(scope: Scope, params: ParametersHolder): Any? {
        val key = params.values.firstOrNull()

        return if (key != null) {
            // getOrPut treats a stored null as missing, so a definition that returns null reruns
            // on every call.
            vmMap.getOrPut(key) { definition(scope, key) }
        } else {
            // Without a key nothing is cached
            definition(scope, null)
        }
    }
}
