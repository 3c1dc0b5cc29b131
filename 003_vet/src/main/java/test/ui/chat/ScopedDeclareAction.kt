/*
 * Registers a given object in a Koin scope under the StringQualifier class key, combined with the
 * given qualifier and the scope's qualifier. invoke first looks for a scoped factory already saved
 * at that key; if one exists, it only refreshes that factory's instance for this scope id.
 * Otherwise it builds a Scoped BeanDefinition and wraps it in one ScopedInstanceFactory. It saves
 * that factory under the primary key and each secondary type's key, then sets the instance for
 * this scope.
 */
package test.ui.chat

import kotlin.reflect.KClass
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Definition
import org.koin.core.definition.Kind
import org.koin.core.definition.indexKey
import org.koin.core.instance.ScopedInstanceFactory
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

// Declares [instance] as a scoped StringQualifier in [scope], reusing an already registered scoped factory if there is one
@OptIn(KoinInternalApi::class)
class ScopedDeclareAction(
    private val scope: Scope,
    private val instance: Any,
    private val qualifier: Qualifier?,
    private val secondaryTypes: List<KClass<*>>,
    private val allowOverride: Boolean,
    private val holdInstance: Boolean,
) : () -> Unit {

    override fun invoke() {
        with(scope.getKoin()) {
            val instanceRegistry = instanceRegistry
            val definitionValue = instance
            val scopeQualifier = scope.scopeQualifier
            val primaryType = StringQualifier::class
            // The key joins type, qualifier and scope qualifier; the save below rebuilds the same
            // key, so a later call finds this factory.
            val indexKey = indexKey(primaryType, qualifier, scopeQualifier)
            // The safe cast gives null when nothing is saved at the key or when a non-scoped
            // factory is there, and both cases fall through to creating a new definition.
            @Suppress("UNCHECKED_CAST")
            val existingFactory = instanceRegistry.instances[indexKey] as? ScopedInstanceFactory<Any?>
            if (existingFactory != null) {
                existingFactory.refreshInstance(scope.id, definitionValue)
            } else {
                // With holdInstance false, the definition throws if it is run, so the value can
                // come only from the refresh at the end.
                val overrideDefinitionValue: Definition<Any?> = if (!holdInstance) {
                    // Without a held instance the definition can't be resolved on its own
                    { error("No declared value for ${primaryType.getFullName()}") }
                } else {
                    // Resolve to the declared instance
                    { definitionValue }
                }

                val beanDefinition = BeanDefinition(
                    scopeQualifier = scopeQualifier,
                    primaryType = primaryType,
                    qualifier = qualifier,
                    definition = overrideDefinitionValue,
                    kind = Kind.Scoped,
                    secondaryTypes = secondaryTypes
                )
                // One factory is shared by every mapping, so all type keys resolve to the same
                // per-scope instance.
                val factory = ScopedInstanceFactory(beanDefinition, holdInstance)
                // Save new definition
                instanceRegistry.saveMapping(
                    allowOverride = allowOverride,
                    mapping = indexKey(beanDefinition.primaryType, beanDefinition.qualifier, scopeQualifier),
                    factory = factory
                )

                // Save new definition for each secondary type
                beanDefinition.secondaryTypes.forEach {
                    instanceRegistry.saveMapping(
                        allowOverride = allowOverride,
                        mapping = indexKey(it, beanDefinition.qualifier, beanDefinition.scopeQualifier),
                        factory = factory
                    )
                }

                // This runs after the mappings are saved, so the new factory ends up holding the
                // value for this scope id, as in the existing-factory branch.
                factory.refreshInstance(scope.id, definitionValue)
            }
        }
    }


}
