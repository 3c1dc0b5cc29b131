/*
 * Holds native numerator and denominator coefficient arrays behind a handle, created either from
 * two lengths or by adopting a handle returned from IIR. The getters copy each native array into a
 * boxed list.
 */
package med.inpulse.signal_processing.filters;

import java.util.ArrayList;

import med.inpulse.signal_processing.exceptions.InvalidInputException;
import med.inpulse.signal_processing.exceptions.NativeMemoryException;
import med.inpulse.signal_processing.jni.JNIObject;

public class FilterCoefficients extends JNIObject {

    private native long _init(int numeratorLength, int denominatorLength);

    private native void _free(long reference);

    private native float[] _get_numerator(long reference);

    private native float[] _get_denominator(long reference);

    public FilterCoefficients(int numeratorLength, int denominatorLength) throws NativeMemoryException {
        reference = _init(numeratorLength, denominatorLength);
        // A zero handle means native creation rejected the lengths, which the message ties to both
        // being zero, so construction fails instead of keeping an empty handle.
        if (reference == 0) {
            throw new InvalidInputException("Both coefficients can't be zero at the same time.");
        }
    }

    public FilterCoefficients(long reference) {
        super(reference);
    }

    @Override
    public void free() {
        _free(reference);
    }

    /**
     * Each call builds a new list of boxed copies, so changing the list does not alter the native
     * coefficients.
     */
    public ArrayList<Float> getNumerator() {
        float numerator[] = _get_numerator(reference);
        ArrayList<Float> ret = new ArrayList<Float>();
        for (int i = 0; i < numerator.length; i++) {
            ret.add(new Float(numerator[i]));
        }
        return ret;
    }

    public ArrayList<Float> getDenominator() {
        float denominator[] = _get_denominator(reference);
        ArrayList<Float> ret = new ArrayList<Float>();
        for (int i = 0; i < denominator.length; i++) {
            ret.add(new Float(denominator[i]));
        }
        return ret;
    }
}
