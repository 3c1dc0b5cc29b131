package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Holds icon lambdas for the Mini Holter analysis view.
 *
 * Each lambda takes the tint color and draws its icon without a content description.
 */
internal object MiniHolterAnalysisViewSingletons {
    /**
     * Kept as a stored value so every caller shares one lambda instance; a fresh lambda per
     * composition would look like a changed parameter and could trigger needless recomposition.
     */
    internal val straightenIconLambda = @Composable { tint: Color -> Icon(imageVector = Icons.Default.Straighten, contentDescription = null, tint = tint) }
    /**
     * Callers that draw this icon must supply their own accessible label, since contentDescription
     * is null.
     */
    internal val fitScreenIconLambda = @Composable { tint: Color ->
        Icon(
            imageVector = Icons.Default.FitScreen,
            contentDescription = null,
            tint = tint
        )
    }
}
