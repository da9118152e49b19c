/*
 * Vector whose subclasses supply createArray, so the no-argument toArray returns an array of the
 * element type instead of Object[].
 */
package cl.renvetor.util;

import java.util.Collection;
import java.util.Vector;

/**
 * Vector that turns into a typed array.
 */
@SuppressWarnings("serial")
public abstract class ArrayVector<T> extends Vector<T> {

	public ArrayVector() {
		super();
	}

	public ArrayVector(int capacity, int capacityIncrement) {
		super(capacity, capacityIncrement);
	}

	public ArrayVector(int capacity) {
		super(capacity);
	}

	public ArrayVector(Collection<? extends T> c) {
		super(c);
	}

	public abstract T[] createArray(int size);

	@Override
	public synchronized T[] toArray() {
		// Synchronized so the size and the copy see the same contents. An array of exactly size()
		// elements is filled in place and returned.
		return toArray(createArray(size()));
	}
}
