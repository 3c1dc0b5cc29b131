package vet.inpulse.app

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Caches instances by the first parameter; without a key a fresh instance is created each time.
class KeyedFactory(
    private val vmMap: MutableMap<Any, Any>,
    private val definition: (Scope, Any?) -> Any
) : Function2<Scope, ParametersHolder, Any> {

    override operator fun invoke(scope: Scope, params: ParametersHolder): Any {
        // Only the first parameter is the key; any further parameters are ignored and never reach
        // the definition.
        val key = params.values.firstOrNull()
        return if (key != null) {
            // A key seen before returns the cached instance, even if the scope differs.
            vmMap.getOrPut(key) {
                definition(scope, key)
            }
        } else {
            definition(scope, null)
        }
    }
}
