/*
 * Animal species, whose getValue number is passed to native detector initialization.
 */
package med.inpulse.signal_processing.ecg;

public enum Species {
	HUMAN(0),
	DOG(1),
	CAT(2),
	HORSE(3);

	private final int value;

	Species(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
