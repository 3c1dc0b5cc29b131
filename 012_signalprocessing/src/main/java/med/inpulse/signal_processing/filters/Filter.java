/*
 * Common contract for filters that map one input sample to one output sample.
 */
package med.inpulse.signal_processing.filters;

public interface Filter {
	float filterData(float inputSample);
}
