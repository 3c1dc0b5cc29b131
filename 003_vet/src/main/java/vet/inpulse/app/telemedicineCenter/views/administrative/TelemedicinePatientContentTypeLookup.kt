/*
 * Gives contentType of items[index]; an out-of-range index throws from the list access.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

class TelemedicinePatientContentTypeLookup<T>(
	private val contentType: (T) -> Any?,
	private val items: List<T>
) : (Int) -> Any? {

	override operator fun invoke(index: Int): Any? = contentType(
		items[index]
	)
}
