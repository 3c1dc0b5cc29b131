/*
 * A species change is one of three cases: a stored id, a free-text name, or empty.
 */
package vet.inpulse.app.registration.viewModels.patients

sealed interface ChangeSpeciesRequest{
    data class FromDb(val speciesId:Int):ChangeSpeciesRequest
    data class Custom(val name:String):ChangeSpeciesRequest
    data object Empty:ChangeSpeciesRequest
}
