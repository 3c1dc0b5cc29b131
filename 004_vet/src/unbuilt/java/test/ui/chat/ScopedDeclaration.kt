/*
 * Registers a given instance as a scoped value in the owning scope's Koin instance registry when
 * invoked as a function. If a scoped factory already sits under the computed index key, only the
 * value is stored for this scope id. Otherwise a new scoped bean definition and factory are built,
 * mapped under the primary key and each secondary type key, and then given the value.
 */
package test.ui.chat

import kotlin.reflect.KClass
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Definition
import org.koin.core.definition.Kind
import org.koin.core.definition.indexKey
import org.koin.core.instance.ScopedInstanceFactory
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope

class ScopedDeclaration(
    private val scope: Scope,
    private val instance: Any,
    private val qualifier: Qualifier?,
    private val secondaryTypes: List<KClass<*>>,
    private val allowOverride: Boolean,
    private val holdInstance: Boolean,
) : () -> Unit {
    override fun invoke() {
        declareScoped()
    }

    private fun declareScoped() {
        val registry = scope._koin.instanceRegistry
        val instance = instance
        val scopeQualifier = scope.scopeQualifier
        val scopeId = scope.id
        val qualifier = qualifier
        val secondaryTypes = secondaryTypes
        val allowOverride = allowOverride
        val holdInstance = holdInstance
        val primaryType = StringQualifier::class

        // The key combines type, qualifier and scope qualifier, so the same qualifier under a
        // different scope qualifier maps to a separate factory.
        val mapping = indexKey(primaryType, qualifier, scopeQualifier)
        @Suppress("UNCHECKED_CAST")
        val oldInstance = registry.instances[mapping] as? ScopedInstanceFactory<Any>
        if (oldInstance != null) {
            // Reusing the existing factory keeps one definition per key while each scope id keeps
            // its own stored value.
            oldInstance.saveValue(scopeId, instance)
        } else {
            // When the instance is not held, the definition only marks the declared type and is never resolved
            val definitionFunction: Definition<Any> = if (!holdInstance) {
                { error("Definition for '$primaryType' is declared and must not be created") }
            } else {
                { instance }
            }
            // Built as Kind.Scoped under the scope's qualifier, so the definition belongs to that
            // scope qualifier and not to the root.
            val def = BeanDefinition(
                scopeQualifier,
                StringQualifier::class,
                qualifier,
                definitionFunction,
                Kind.Scoped,
                secondaryTypes
            )
            val factory = ScopedInstanceFactory(def, holdInstance)
            // allowOverride is handed to saveMapping, which decides the outcome when the key is
            // already registered.
            registry.saveMapping(allowOverride, mapping, factory)
            for (type in def.secondaryTypes) {
                val secondaryMapping = indexKey(type, def.qualifier, def.scopeQualifier)
                registry.saveMapping(allowOverride, secondaryMapping, factory)
            }
            // The value is stored only after the primary and all secondary mappings point at this
            // factory.
            factory.saveValue(scopeId, instance)
        }
    }

}
