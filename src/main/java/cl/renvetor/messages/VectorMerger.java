package cl.renvetor.messages;

import android.util.SparseArray;

import java.util.Vector;

/***
 * Merges several {@link java.util.Vector} objects as one.
 * 
 */
public class VectorMerger<T> {

    /**
     * Null inputs are stored as this shared empty vector, so size() and get() never meet a null.
     */
    private final Vector<T> EMPTY_VECTOR = new Vector<T>(0);

    /**
     * SparseArray keeps its keys sorted, so the merged order follows ascending index, not the
     * order set() was called.
     */
    private final SparseArray<Vector<T>> mVectors = new SparseArray<Vector<T>>(20);

    public VectorMerger() {
    }

    /**
     * Sets objects stored under given index.
     * 
     * @param index index of the vector
     * @param objects objects for given index, may be NULL
     */
    public void set(int index, Vector<T> objects) {
        if (objects == null) {
            objects = EMPTY_VECTOR;
        }
        mVectors.put(index, objects);
    }

    /**
     * @return number of entries in merged vector
     */
    public int size() {
        int sz = 0;
        for (int i = 0; i < mVectors.size(); ++i) {
            int key = mVectors.keyAt(i);
            sz += mVectors.get(key).size();
        }
        return sz;
    }

    /**
     * @param index index of object
     * @return merged list item in given position
     */
    public T get(int index) {
        int szHead = 0;
        for (int i = 0; i < mVectors.size(); ++i) {
            int key = mVectors.keyAt(i);
            Vector<T> v = mVectors.get(key);
            int szv = v.size();
            // For example, with vectors of sizes 2 and 3, index 3 falls in the second vector at
            // position 1.
            if (index < (szHead + szv)) {
                return v.get(index - szHead);
            }
            szHead += szv;
        }
        // Thrown when index is negative or at least size().
        throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Removes all entries from list
     */
    public void clear() {
        // Keys are kept, with empty vectors, so a later set() on an index replaces an empty slot
        // rather than adding one.
        for (int i = 0; i < mVectors.size(); ++i) {
            mVectors.put(mVectors.keyAt(i), EMPTY_VECTOR);
        }
    }

}
