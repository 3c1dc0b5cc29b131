/*
 * Fixed int codes for filter kinds passed to native code; the codes are explicit, so reordering
 * the constants keeps them.
 */
package med.inpulse.signal_processing.filters;

public enum IIRType {
	HIGH_PASS(0), LOW_PASS(1), BAND_PASS(2), BAND_STOP(3), SIMPLE(4), BASELINE(5), COMBINED(6);

	private final int value;

	private IIRType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
