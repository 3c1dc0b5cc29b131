/*
 * Base for native-backed objects: it holds the native handle, which stays 0 until a subclass sets
 * it, and requires free.
 */
package med.inpulse.signal_processing.jni;

abstract public class JNIObject {
	protected long reference;

	private native void _free(int reference);

	public JNIObject() {
	}

	public JNIObject(long reference) {
		this.reference = reference;
	}

	abstract public void free();

	public long getReference() {
		return reference;
	}

}
