/*
 * Gives each Species its PT and QRS integer constants through internal extension properties,
 * usable only inside this module.
 */
package vet.inpulse.sigproc.ecg

internal val Species.ngp_pt: Int
    get() = when (this) {
        Species.CAT -> ngpPT_cat
        Species.DOG -> ngpPT_dog
        Species.HORSE -> ngpPT_horse
        Species.HUMAN -> ngpPT_human
        Species.RODENT -> ngpPT_rodent
    }

internal val Species.ngp_qrs: Int
    get() = when (this) {
        Species.CAT -> ngpQRS_cat
        Species.DOG -> ngpQRS_dog
        Species.HORSE -> ngpQRS_horse
        Species.HUMAN -> ngpQRS_human
        Species.RODENT -> ngpQRS_rodent
    }
