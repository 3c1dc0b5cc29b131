/*
 * Keeps one composable lambda that renders RequestReportView from a Koin instance and an
 * application scope, created once and read through a getter with a fixed JVM name.
 */
package test.ui.registration

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.window.ApplicationScope
import org.koin.core.Koin

internal object ComposableSingletons {

    internal object RequestReportViewTestKt {

        @Suppress("UNCHECKED_CAST")
        private var lambda152622549: ((Koin, ApplicationScope, Composer, Int) ->
        Unit) = composableLambdaInstance(152622549, false) { koin: Koin, applicationScope: ApplicationScope, composer: Composer,
                                                             changed: Int ->
            // Recompose unless the arguments are unchanged and the composer may skip
            if (changed and 0b11 xor 0b10 != 0 || !composer.skipping)
                // Scope and Koin are passed in the reverse of the lambda's parameter order, with a
                // change mask of 0.
                RequestReportView(applicationScope, koin, composer, 0)
            else
                composer.skipToGroupEnd()
        } as (Koin, ApplicationScope, Composer, Int) -> Unit

        /**
         * Returns the same stored instance on each read.
         */
        @get:JvmName("getLambda\$152622549\$app")
        val lambda152622549App:
                (Koin, ApplicationScope, Composer, Int) -> Unit
            get() = lambda152622549
    }
}
