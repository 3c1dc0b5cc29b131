/*
 * Maps each listed Species to its preset; a lookup for a species missing from the map throws
 * NoSuchElementException.
 */
@file:JvmName("SpeciesParamsKt")

package vet.inpulse.sigproc.detector

import vet.inpulse.sigproc.ecg.Species

val SPECIES_PARAMS: Map<Species, SpeciesParams> = mapOf(
    Species.HUMAN to SpeciesParams.HUMAN,
    Species.DOG to SpeciesParams.DOG,
    Species.CAT to SpeciesParams.CAT,
    Species.HORSE to SpeciesParams.HORSE,
    Species.RODENT to SpeciesParams.RODENT,
)

fun params(species: Species): SpeciesParams = SPECIES_PARAMS.getValue(species)

val Species.params: SpeciesParams get() = params(this)
