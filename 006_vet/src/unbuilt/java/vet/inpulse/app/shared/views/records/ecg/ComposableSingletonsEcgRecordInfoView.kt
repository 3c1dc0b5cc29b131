/*
 * Holds two composable lambdas as single shared instances, each showing a Text whose label comes
 * from the generated string resources, so the same lambda object is reused instead of being
 * rebuilt.
 */
package vet.inpulse.app.shared.views.records.ecg

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.drugs
import org.jetbrains.compose.resources.stringResource

/**
 * The unchecked cast of each composable lambda to a plain function type would otherwise raise a
 * warning.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$EcgRecordInfoViewKt` {
    internal val `lambda$780922246`: (Composer, Int) -> Unit =
        composableLambdaInstance(780922246, false, @Composable {
            Text(
                stringResource(Res.string.comments_text),
            )
        }) as (Composer, Int) -> Unit

    internal val `lambda$441990653`: (Composer, Int) -> Unit =
        composableLambdaInstance(441990653, false, @Composable {
            Text(
                stringResource(Res.string.drugs),
            )
        }) as (Composer, Int) -> Unit
}
