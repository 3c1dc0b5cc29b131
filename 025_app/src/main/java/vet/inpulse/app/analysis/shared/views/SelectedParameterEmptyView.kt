/*
 * Renders an empty-state panel in two variants. Each variant parses the same bundled Lottie JSON,
 * drives it from an animation progress state, and stacks the animation, text resources and an
 * elevated button in a centered column. The button's click goes straight to the caller's
 * goToParallelViewRequest, so navigation stays with the caller. Beyond the remembered composition
 * and its progress, no state is kept here.
 */
package vet.inpulse.app.analysis.shared.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.nothing_here_select_a_complex
import zalnenex.app.generated.resources.select_a_complex_info_message
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.shared.views.lotties.NothingHereLottieData

@Composable
fun AnalysesEmptyView(
    modifier: Modifier = Modifier,
    goToParallelViewRequest: () -> Unit
) {
    // The composition is remembered, so the JSON is parsed once rather than on every
    // recomposition.
    val nothingHereLottieData by rememberLottieComposition {
        LottieCompositionSpec.JsonString(
            jsonString = NothingHereLottieData.json
        )
    }
    // Progress is kept as a State object rather than delegated, so the painter lambda reads .value
    // only at draw time.
    val nothingHereLottieProgress =
        animateLottieCompositionAsState(composition = nothingHereLottieData)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription marks the animation as decorative; the text below carries the
        // meaning.
        Image(
            painter = rememberLottiePainter(
                composition = nothingHereLottieData,
                progress = { nothingHereLottieProgress.value }),
            contentDescription = null,
            modifier = Modifier.size(96.dp)
        )
        Text(
            text = stringResource(Res.string.nothing_here_select_a_complex),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            textAlign = TextAlign.Center,
            text = stringResource(Res.string.select_a_complex_info_message),
            style = MaterialTheme.typography.bodyMedium
        )

        // Because spacedBy also puts 8dp on each side of this spacer, the gap before the button is
        // 8 + 8 + 8 = 24dp, against 8dp between the other items.
        Spacer(modifier = Modifier.height(8.dp))
        ElevatedButton(
            onClick = goToParallelViewRequest,
            elevation = ButtonDefaults.elevatedButtonElevation(defaultElevation = 3.dp),
        ) { `lambda-1`() }
    }
}

/**
 * This variant drops the explanatory message and stretches the title and button to the column's
 * width.
 */
@Composable
fun AnalysesJustEmptyTitleView(
    modifier: Modifier = Modifier,
    goToParallelViewRequest: () -> Unit
) {
    val nothingHereLottieData by rememberLottieComposition {
        LottieCompositionSpec.JsonString(
            jsonString = NothingHereLottieData.json
        )
    }
    val nothingHereLottieProgress =
        animateLottieCompositionAsState(composition = nothingHereLottieData)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Image(
            painter = rememberLottiePainter(
                composition = nothingHereLottieData,
                progress = { nothingHereLottieProgress.value }),
            contentDescription = null,
            modifier = Modifier.size(96.dp)
        )

        // fillMaxWidth lets TextAlign.Center take effect when the title wraps onto several lines,
        // since the text box then spans the column.
        Text(
            text = stringResource(Res.string.nothing_here_select_a_complex),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(8.dp))
        ElevatedButton(
            onClick = goToParallelViewRequest,
            elevation = ButtonDefaults.elevatedButtonElevation(defaultElevation = 3.dp),
            modifier = Modifier.fillMaxWidth()
        ) { `lambda-2`() }
    }
}

/**
 * The preview fills the available space and passes a no-op callback, so clicking the button does
 * nothing there.
 */
@Preview
@Composable
fun AnalysesEmptyViewPreview() {
    AnalysesEmptyView(modifier = Modifier.fillMaxSize(), goToParallelViewRequest = {})
}
