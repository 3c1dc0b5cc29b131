/*
 * A breed change is either a stored id, a free-text name, or empty.
 */
package vet.inpulse.app.registration.viewModels.patients

sealed interface ChangeBreedRequest{
    data class FromDb(val breedId:Int):ChangeBreedRequest
    data class Custom(val name:String):ChangeBreedRequest
    data object Empty:ChangeBreedRequest
}
