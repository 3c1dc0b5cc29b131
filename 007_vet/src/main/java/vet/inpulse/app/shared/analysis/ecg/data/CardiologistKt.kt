/*
 * Maps a veterinarian to a cardiologist record by copying its four matching fields.
 */
@file:JvmName("CardiologistKt")

package vet.inpulse.app.shared.analysis.ecg.data

import vet.inpulse.core.models.model.Veterinarian

fun Veterinarian.toCardiologist() = Cardiologist(id, name, professionalRegistration, signatureUrl)
