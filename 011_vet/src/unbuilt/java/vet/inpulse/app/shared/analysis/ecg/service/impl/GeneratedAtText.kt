/*
 * Loads the localized generated_at string from Compose resources, suspending while the resource is
 * read.
 */
package vet.inpulse.app.shared.analysis.ecg.service.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.generated_at
import org.jetbrains.compose.resources.getString

private suspend fun generatedAtText(): String = getString(
	Res.string.generated_at,
)
