package med.inpulse.signal_processing.data_structures;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import med.inpulse.signal_processing.core.NativeCode;
import med.inpulse.signal_processing.exceptions.NativeMemoryException;
import med.inpulse.signal_processing.jni.JNIObject;

/**
 * Java view of a native list whose elements are themselves native objects of type T; T must have a
 * public constructor taking a long reference.
 */
public class LinkedList<T extends JNIObject> extends JNIObject {
	
	private Constructor<T> elementConstructor;

	// Native methods
	
	private native long _init();
	private native void _free(long reference);
	
	private native int  _add(long reference, long element);	
	private native int  _set(long reference, long index, long element);

	private native long _remove_first(long reference);
	private native long _remove_last(long reference);
	private native long _remove_at(long reference, long index);

	private native long _get(long reference, long index);
	private native long _length(long reference);
	
	// Public methods

	public LinkedList(long reference, Class<T> contentClass) {
		super(reference);
		
		try {
			// The long constructor is looked up once here so every element read from the list can
			// be wrapped without a further lookup.
			elementConstructor = contentClass.getConstructor(long.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Requested element class not suported.");
		} catch (SecurityException e) {
			throw new IllegalArgumentException("Requested element class not suported.");
		}
	}
	
	
	/**
	 * Create an empty list with no items in it.
	 * @param contentClass Class of the elements contained in the list.
	 * @throws NativeMemoryException Failed to initialize list.
	 */
	public LinkedList(Class<T> contentClass) throws NativeMemoryException {
		
		this.reference = this._init();
		if(this.reference == 0) {
			throw new NativeMemoryException("Failed to initialize list.");
		}
		
		try {
			elementConstructor = contentClass.getConstructor(long.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Requested element class not suported.");
		} catch (SecurityException e) {
			throw new IllegalArgumentException("Requested element class not suported.");
		}
	}

	
	/**
	 * Free internal reference to native object. Always call this method when you are done using this object to avoid memory leaks.
	 */
	@Override
	public void free() {
		// Reference is zeroed after freeing so that later calls on this object do nothing instead
		// of touching released memory.
		_free(reference);
		reference = 0;
	}

	
	/**
	 * Add a new element to the end of list.
	 * @param value Element to be added.
	 * @throws NativeMemoryException Failed to allocate memory for new element.
	 */
	public void add(T value) throws NativeMemoryException {
		// On a freed list this call is silently ignored.
		if(reference != 0) {
			int code = _add(reference, value.getReference());
			
			if (code == NativeCode.LIBSIGPROC_MEM_ALLOC_ERROR) {
				throw new NativeMemoryException("Failed to allocate memory for new element.");
			}
			
		}		
	}
	
	/**
	 * Set element at a given position of the list. The element will be replaced.
	 * @param index Index of the item to be replaced.
	 * @param value New element.
	 * @throws IndexOutOfBoundsException Index is out of bounds.
	 * @throws NativeMemoryException Failed to allocate memory for new element.
	 */
	public void set(long index, T value) throws NativeMemoryException {
		if(reference != 0) {
			int code = _set(reference, index, value.getReference());
			
			switch (code) {
				case NativeCode.LIBSIGPROC_INDEX_OUT_OF_BOUNDS: {
					throw new IndexOutOfBoundsException("Index " + index + " is out of bounds.");
				}
				case NativeCode.LIBSIGPROC_MEM_ALLOC_ERROR: {
					throw new NativeMemoryException("Failed to allocate memory for new element.");
				}
				default:
					break;
			}	
		}		
			
	}
	
	/**
	 * Remove all elements from list.
	 */
	public void clear() {
		
		// The length is read once before the loop, so the loop runs exactly that many removals.
		long length = this.lenth();
	
		while(length-- > 0) {
			T oldElement = removeFirst();
			// Each removed element is freed here, so clear() releases element memory as well as
			// list nodes.
			oldElement.free();
		}
		
	}

	
	/**
	 * Removes the first element from the list.
	 * @return The removed element is returned if the list is not empty. Otherwise null is returned.
	 */
	public T removeFirst() {
		T ret = null;
		
		if(reference != 0) {
			long element_ref = _remove_first(reference);
			
			if(element_ref != 0) {
				ret = getElementObject(element_ref);
			}
		}
			
		return ret;
	}

	
	/**
	 * Removes the last element from the list.
	 * @return The removed element is returned if the list is not empty. Otherwise null is returned.
	 */
	public T removeLast() {
		T ret = null;
		
		if(reference != 0) {
			long element_ref = _remove_last(reference);
			
			if(element_ref != 0) {
				ret = getElementObject(element_ref);
			}
		}
			
		return ret;
	}

	
	/**
	 * Remove element at a given index.
	 * @param index Index of the element to be removed from the list.
	 * @return Element at given index is returned if it was found.
	 * @throws IndexOutOfBoundsException Index is out of bounds.
	 */
	public T remove(long index) {
		T ret = null;

		if(reference != 0) {
			long element_ref = _remove_at(reference, index);

			// The native side returns zero for a bad index, so zero is reported as out of bounds.
			if(element_ref == 0) {
				throw new IndexOutOfBoundsException("Index " + index + " is out of bounds.");
			} else {
				ret = getElementObject(element_ref);
			}
		}

		return ret;
	}
	
	/**
	 * Get element at a given index.
	 * @param index Index of the element to be retrieved from the list.
	 * @return Element at given index is returned if it was found.
	 * @throws IndexOutOfBoundsException Index is out of bounds.
	 */
	public T get(long index) {
		T ret = null;

		if(reference != 0) {
			long element_ref = _get(reference, index);

			if(element_ref == 0) {
				throw new IndexOutOfBoundsException("Index " + index + " is out of bounds.");
			} else {
				ret = getElementObject(element_ref);
			}
		}

		return ret;
	}
	

	/**
	 * Get the length of the list.
	 * @return The length of the list.
	 */
	public long lenth() {
		if(reference != 0) {
			return _length(reference);
		}
		return 0;
	}

	/**
	 * Initialize an iterator starting at the first item of the list.
	 * @return Iterator object.
	 * @throws NativeMemoryException Failed to allocate memory for the iterator.
	 */
	public Iterator first() throws NativeMemoryException {
		return new Iterator();
	}
	
	
	/**
	 * Get content object from internal data object. 
	 * @param element_ref Internal reference that represents the content of the list.
	 * @return Object that wraps the internal reference.
	 */
	private T getElementObject(long element_ref) {
		// A reflection failure is only printed, and the caller receives null instead of an
		// exception.
		T ret = null;
		
		try {
			ret = elementConstructor.newInstance(element_ref);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	

	/**
	 * Cursor over the native list; it is itself a native object and must be freed separately from
	 * the list.
	 */
	public class Iterator extends JNIObject {

		// Native methods
		
		private native long _first(long listReference);
		private native void _free(long reference);
		
		private native void _next(long reference);
		private native int _done(long listReference, long reference);
		private native long _value(long reference);
		private native long _position(long reference);

		// Public methods

		protected Iterator() throws NativeMemoryException {
			// Iterating a freed list gives a zero iterator, for which done() is always true.
			if(LinkedList.this.getReference() != 0) {
				this.reference = _first(LinkedList.this.getReference());

				if(reference == 0) {
					throw new NativeMemoryException("Failed to initialize iterator.");
				}
			}
			else {
				this.reference = 0;
			}
		}
		
		@Override
		public void free() {
			_free(reference);
			reference = 0;
		}

		public void next() {
			if(reference != 0) {
				_next(reference);
			}
		}

		public boolean done() {
			boolean done = true;
			if(reference != 0) {
				// The native call answers 1 when iteration is finished; any other value means more
				// elements remain.
				done = (_done(LinkedList.this.getReference(), reference) == 1);
			}
			return done;
		}

		public T value() {
			T ret = null;
			
			if(reference != 0) {
				long element_ref = _value(reference);

				if(element_ref != 0) {
					ret = getElementObject(element_ref);
				}
			}
				
			return ret;
		}

		public long position() {
			if(reference != 0) {
				return _position(reference);
			}
			return 0;
		}		
	}	
	
}
