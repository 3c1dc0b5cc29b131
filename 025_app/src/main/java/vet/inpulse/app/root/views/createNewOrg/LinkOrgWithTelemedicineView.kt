/*
 * Renders a scrollable screen that explains telemedicine benefits, lets the user optionally type a
 * reference code, and then either advance or return to login. The caller owns the code value, the
 * loading flag and both button actions. This view only reports edits through
 * onReferenceCodeChanged and clicks through the two request callbacks. Local state covers the
 * checkbox that reveals the code field and the measured width used to size that field. One scroll
 * state drives both the column scrolling and the side scrollbar.
 */
package vet.inpulse.app.root.views.createNewOrg

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.advance
import zalnenex.app.generated.resources.back_to_login
import zalnenex.app.generated.resources.insert_telemedicine_code
import zalnenex.app.generated.resources.telemed_benefit_1_desc
import zalnenex.app.generated.resources.telemed_benefit_1_title
import zalnenex.app.generated.resources.telemed_benefit_2_desc
import zalnenex.app.generated.resources.telemed_benefit_2_title
import zalnenex.app.generated.resources.telemed_benefit_3_desc
import zalnenex.app.generated.resources.telemed_benefit_3_title
import zalnenex.app.generated.resources.telemed_benefits_desc
import zalnenex.app.generated.resources.telemed_benefits_title
import zalnenex.app.generated.resources.telemed_central_code
import zalnenex.app.generated.resources.telemed_expectations_title
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * The code field shows referenceCode exactly as passed in. The caller must feed each value from
 * onReferenceCodeChanged back into this parameter, or typing has no visible effect.
 */
@Composable
fun LinkOrgWithTelemedicineView(
	modifier: Modifier = Modifier,
	referenceCode: String,
	isLoading: Boolean,
	onReferenceCodeChanged: (String) -> Unit,
	onAdvanceRequest: () -> Unit,
	onRefuseRequest: () -> Unit,
	) {
	val scrollState = rememberScrollState()
	// The adapter is built from the same scrollState that the Column scrolls with, so the
	// scrollbar drawn at the end tracks and moves the same position.
	val adapterScroll = inpRememberScrollbarAdapter(scrollState = scrollState)
	var totalWidth by remember { mutableStateOf(0.dp) }
	BoxWithConstraints {
		// This is reassigned each time the constraints content runs, so totalWidth follows resizes
		// of the box; the code field below reads it to choose its width.
		totalWidth = maxWidth
		Column(
			modifier = modifier
				.fillMaxSize()
				.verticalScroll(scrollState)
				.padding(24.dp),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			// --- Header ---
			Text(
				text = stringResource(Res.string.telemed_benefits_title),
				style = MaterialTheme.typography.titleMedium,
				textAlign = TextAlign.Center
			)
			Spacer(Modifier.height(8.dp))
			Text(
				text = stringResource(Res.string.telemed_benefits_desc),
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				textAlign = TextAlign.Center,
				style = MaterialTheme.typography.bodyMedium
			)

			Spacer(Modifier.height(24.dp))

			// --- Lista Benefici ---
			Column(
				modifier = Modifier.fillMaxWidth(),
				verticalArrangement = Arrangement.spacedBy(8.dp),
				horizontalAlignment = Alignment.Start
			) {
				Text(
					text = stringResource(Res.string.telemed_expectations_title)+":",
					style = MaterialTheme.typography.titleSmall
				)

				// Each title gets a trailing colon here, and BenefitItem then puts a bullet in
				// front of it and bolds it.
				BenefitItem(stringResource(Res.string.telemed_benefit_1_title)+":", stringResource(Res.string.telemed_benefit_1_desc))
				BenefitItem(stringResource(Res.string.telemed_benefit_2_title)+":", stringResource(Res.string.telemed_benefit_2_desc))
				BenefitItem(stringResource(Res.string.telemed_benefit_3_title)+":", stringResource(Res.string.telemed_benefit_3_desc))
			}

			HorizontalDivider(Modifier.padding(vertical = 16.dp))

			// --- Sezione Codice Opzionale ---
			var wantsToEnterCode by remember { mutableStateOf(false) }

			Column(
				modifier = Modifier.fillMaxWidth(),
				verticalArrangement = Arrangement.spacedBy(8.dp),
				horizontalAlignment = Alignment.Start
			) {
				Row(
					modifier = Modifier.fillMaxWidth(),
					horizontalArrangement = Arrangement.spacedBy(8.dp),
					verticalAlignment = Alignment.CenterVertically
				) {
					// Unchecking clears the code in the caller's state, so a value typed earlier
					// is not kept once the field is hidden.
					Checkbox(
						checked = wantsToEnterCode,
						onCheckedChange = {
							wantsToEnterCode = it
							if (!it) onReferenceCodeChanged("") // Reset se disabilitato
						}
					)
					Text(
						text = stringResource(Res.string.insert_telemedicine_code),
						style = MaterialTheme.typography.bodyMedium,
					)
				}
				// Campo Input (Animato)
				AnimatedVisibility(
					visible = wantsToEnterCode,
					modifier = Modifier.align(Alignment.CenterHorizontally)
				) {
					// At 650.dp or wider the field takes half the available width, otherwise all
					// of it; for example, an 800.dp box gives a half-width field and a 400.dp box
					// a full-width one.
					CustomTextField(
						Modifier.fillMaxWidth(if(totalWidth>=650.dp) 0.5f else 1f),
						value = referenceCode,
						label = stringResource(Res.string.telemed_central_code),
						keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
						onValueChangeRequest = onReferenceCodeChanged,
					)
				}
			}

			Spacer(Modifier.height(16.dp))

			// --- Bottoni ---
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.Center,
				verticalAlignment = Alignment.CenterVertically
			) {
				// Both buttons are disabled while isLoading is true, so neither request can be
				// sent again until the caller clears the flag.
				TextButton(
					onClick = onRefuseRequest,
					enabled = !isLoading
				) {
					Text(
						text = stringResource(Res.string.back_to_login),
					)
				}

				Spacer(Modifier.width(16.dp))

				Button(
					onClick = onAdvanceRequest,
					modifier = Modifier.padding(horizontal = 8.dp),
					enabled = !isLoading
				) {
					Text(stringResource(Res.string.advance))
				}
			}
		}
		// This is placed after the Column inside the same box, so it is drawn over the content at
		// the right edge, centred vertically.
		InpScrollbarView(
			modifier = Modifier.align(Alignment.CenterEnd),
			adapter = adapterScroll,
			isVertical = true,
		)
	}

}

@Composable
private fun BenefitItem(title: String, description: String) {
	// Only the bullet and title are bold; the description follows in the regular weight. For the
	// title "Speed:" and the description "fast", the text reads "• Speed: fast".
	val text = buildAnnotatedString {
		withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
			append("• $title ")
		}
		append(description)
	}
	Text(text, modifier = Modifier.padding(bottom = 4.dp), style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun SuccessHeaderView() {
	var isVisible by remember { mutableStateOf(true) }

	// Auto-hide effect
	LaunchedEffect(Unit) {
		// The effect is keyed to Unit, so it runs once when the header enters composition. After
		// 5000 ms the flag turns false, and the exit animation, a 1000 ms fade combined with a
		// vertical shrink, removes the row.
		delay(5000)
		isVisible = false
	}

	AnimatedVisibility(
		visible = isVisible,
		exit = fadeOut(animationSpec = tween(1000)) + shrinkVertically()
	) {
		Row(
			modifier = Modifier.fillMaxWidth(),
			verticalAlignment = Alignment.CenterVertically
		) {
		}
	}
}
