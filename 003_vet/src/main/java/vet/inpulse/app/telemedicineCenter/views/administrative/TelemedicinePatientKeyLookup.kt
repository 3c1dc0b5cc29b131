/*
 * Gives the non-null key of items[index]; an out-of-range index throws from the list access.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

class TelemedicinePatientKeyLookup<T>(
	private val key: (T) -> Any,
	private val items: List<T>
) : (Int) -> Any {

	override operator fun invoke(index: Int): Any = key(
		items[index]
	)
}
