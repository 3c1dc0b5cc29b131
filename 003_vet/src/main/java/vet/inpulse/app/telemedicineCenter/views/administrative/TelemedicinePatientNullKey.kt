/*
 * Key function that ignores its argument and always returns null.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

object TelemedicinePatientNullKey : (Any?) -> Nothing? {

	override fun invoke(item: Any?): Nothing? = null
}
