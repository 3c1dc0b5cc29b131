/*
 * Builds the JSON file path for one analysis report, named by its id.
 */
package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import okio.Path

@OptIn(ExperimentalUuidApi::class)
fun Path.getAnalysisPath(reportId: Uuid): Path = this / "$reportId.json"
