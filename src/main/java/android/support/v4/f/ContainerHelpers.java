package android.support.v4.f;

/**
 * Array helpers for the sparse map p: shared empty arrays, growth sizes and the binary search over
 * its sorted keys.
 */
class ContainerHelpers {
	static final int[] EMPTY_INTS = new int[0];
	static final Object[] EMPTY_OBJECTS = new Object[0];

	/**
	 * An array size that holds at least need entries: the next power of two, at least 4.
	 */
	static int idealIntArraySize(int need) {
		int size = 4;
		while (size < need) {
			size <<= 1;
		}
		return size;
	}

	/**
	 * Binary search over the first size keys. Gives the index when found, else the complement of
	 * the insertion point.
	 */
	static int binarySearch(int[] keys, int size, int key) {
		int lo = 0;
		int hi = size - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			int midKey = keys[mid];
			if (midKey < key) {
				lo = mid + 1;
			} else if (midKey > key) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		return ~lo;
	}
}
