/*
 * Registers a Koin factory that returns one cached instance for each key passed as the first
 * parameter, and a fresh instance whenever no key is given. The closure wraps the caller's lambda,
 * a Factory-kind BeanDefinition for the root scope carries it, and the resulting
 * FactoryInstanceFactory is indexed in the module under T's primary type.
 */
package vet.inpulse.app.shared.utils

import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Definition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.FactoryInstanceFactory
import org.koin.core.module.Module
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.StringQualifier
import org.koin.core.registry.ScopeRegistry
import org.koin.core.scope.Scope

inline fun <reified T> Module.keyedFactory(
    qualifier: Qualifier? = null,
    crossinline definition: Scope.(key: Any?) -> T,
): KoinDefinition<T> {
    // The map is captured by the closure, so cached instances live as long as this definition and
    // nothing removes them.
    val vmMap: MutableMap<Any, T> = mutableMapOf()
    val serviceDefinition: Definition<T> = { parametersHolder ->
        val key = parametersHolder.values.firstOrNull()
        if (key != null) {
            vmMap.getOrPut(key) {
                definition(key)
            }
        } else {
            definition(null)
        }
    }

    val beanDefinition =
        BeanDefinition(
            // Qualifier of the root scope (ScopeRegistry keeps its own copy internal).
            scopeQualifier = StringQualifier("_root_"),
            kind = Kind.Factory,
            primaryType = T::class,
            qualifier = qualifier,
            definition = serviceDefinition,
            secondaryTypes = emptyList(),
        )
    val factory: FactoryInstanceFactory<T> = FactoryInstanceFactory(beanDefinition)
    indexPrimaryType(factory)

    return KoinDefinition(module = this, factory = factory)
}
