/*
 * Int keys stay sorted in ascending order across the first size slots, so lookups, removals and
 * keyed inserts use a binary search over that prefix. A removed entry keeps its key, which keeps
 * the order intact. Methods that count entries or address them by position (b, d, e, f, toString)
 * compact first, so positions 0 to b()-1 are dense only after that. c(int, E) skips the search
 * when the new key is above the last one.
 */
package android.support.v4.f;

/**
 * Sparse map from int keys to values held in parallel arrays keys and values. A removal
 * only marks its slot, and compaction is deferred until a size, index or growth step needs it.
 */
public class p<E> implements Cloneable {
	// marks a removed slot until the arrays are compacted
	private static final Object DELETED = new Object();
	/**
	 * True while removed markers may sit among the first size slots.
	 */
	private boolean garbage = false;

	private int[] keys;
	private int size;
	private Object[] values;

	public p() {
		this(10);
	}

	public p(int initialCapacity) {
		if (initialCapacity == 0) {
			this.keys = ContainerHelpers.EMPTY_INTS;
			this.values = ContainerHelpers.EMPTY_OBJECTS;
		} else {
			// A capacity of zero reuses the shared empty arrays, so the first insert always takes
			// the growth path.
			initialCapacity = ContainerHelpers.idealIntArraySize(initialCapacity);
			this.keys = new int[initialCapacity];
			this.values = new Object[initialCapacity];
		}
		this.size = 0;
	}

	// compacts the arrays by dropping removed entries
	private void gc() {
		// Two cursors: i reads every slot and o writes the next live one. For example, values [A,
		// DELETED, B] with size 3 move B to slot 1, null slot 2 and leave size 2. Entries only
		// move left, so key order is kept.
		int i = 0;
		int n = this.size;
		int o = 0;
		while (i < n) {
			Object o2 = values[i];
			if (o2 != DELETED) {
				if (i != o) {
					keys[o] = keys[i];
					values[o] = o2;
					// Clears the vacated slot so no reference is kept past size.
					values[i] = null;
				}
				o++;
			}
			i++;
		}
		this.garbage = false;
		this.size = o;
	}

	public p<E> a() {
		p result = null;
		try {
			// super.clone would share both arrays with this map, so each one is copied. The values
			// array copy is shallow, so the stored objects are shared. If the exception is caught,
			// null is returned.
			result = (p) super.clone();
			result.keys = this.keys.clone();
			result.values = this.values.clone();
		} catch (CloneNotSupportedException e) {
		}
		return result;
	}

	public E a(int key) {
		return a(key, null);
	}

	public E a(int key, E valueIfKeyNotFound) {
		// The search may run before compaction, because removed slots still hold their keys in
		// order. A removed slot counts as not found.
		key = ContainerHelpers.binarySearch(this.keys, this.size, key);
		if (key < 0 || this.values[key] == DELETED)
			return valueIfKeyNotFound;
		return (E) this.values[key];
	}

	public int b() {
		if (this.garbage) {
			gc();
		}
		return this.size;
	}

	public void b(int key) {
		key = ContainerHelpers.binarySearch(this.keys, this.size, key);
		// Removal only marks the slot, and removing the same key twice does nothing the second
		// time.
		if ((key >= 0) && (this.values[key] != DELETED)) {
			this.values[key] = DELETED;
			this.garbage = true;
		}
	}

	public void b(int key, E value) {
		int readIndex = ContainerHelpers.binarySearch(this.keys, size, key);
		if (readIndex >= 0) {
			values[readIndex] = value;
		} else {
			// Flips the bits of the negative search result to get the insertion index, so -3
			// becomes 2.
			readIndex ^= -1;
			// A removed slot at the insertion point sits between the right neighbours, so it is
			// reused without shifting anything.
			if ((readIndex < size) && (values[readIndex] == DELETED)) {
				keys[readIndex] = key;
				values[readIndex] = value;
			} else {
				// Compaction runs only when the arrays are full and hold garbage. It moves
				// entries, so the insertion index is searched again.
				if (garbage && size >= this.keys.length) {
					gc();
					readIndex = ContainerHelpers.binarySearch(keys, size, key) ^ -1;
				}
				if (size >= keys.length) {
					int newSize = ContainerHelpers.idealIntArraySize(size + 1);
					int[] newKeys = new int[newSize];
					Object[] newValues = new Object[newSize];
					System.arraycopy(keys, 0, newKeys, 0, keys.length);
					System.arraycopy(values, 0, newValues, 0, values.length);
					keys = newKeys;
					values = newValues;
				}
				// Shifts the tail right by one slot to open the insertion index. This is skipped
				// when inserting at the end.
				if (size - readIndex != 0) {
					System.arraycopy(keys, readIndex, keys, readIndex + 1, size - readIndex);
					System.arraycopy(values, readIndex, values, readIndex + 1, size - readIndex);
				}
				keys[readIndex] = key;
				values[readIndex] = value;
				size++;
			}
		}

	}

	/**
	 * Only values are nulled; keys and the array capacity stay as they are.
	 */
	public void c() {
		int n = this.size;
		for (int i = 0; i < n; i++)
			values[i] = null;
		this.size = 0;
		this.garbage = false;
	}

	public void c(int key) {
		b(key);
	}

	public void c(int key, E value) {
		// A key at or below the last stored key, even one in a removed slot, goes through the
		// sorted insert in b(int, E). Larger keys are appended without a search.
		if ((this.size != 0) && (key <= this.keys[(this.size - 1)])) {
			b(key, value);
			return;
		}
		if ((this.garbage) && (this.size >= this.keys.length)) {
			gc();
		}
		if (this.size >= this.keys.length) {
			int n = ContainerHelpers.idealIntArraySize(this.size + 1);
			int[] nkeys = new int[n];
			Object[] nvalues = new Object[n];
			System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
			System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
			this.keys = nkeys;
			this.values = nvalues;
		}
		this.keys[this.size] = key;
		this.values[this.size] = value;
		this.size += 1;
	}

	public Object clone() {
		return a();
	}

	/**
	 * index should be below b(); compaction makes the positions dense first.
	 */
	public int d(int index) {
		if (this.garbage) {
			gc();
		}
		return this.keys[index];
	}

	public E e(int index) {
		if (this.garbage) {
			gc();
		}
		return (E) this.values[index];
	}

	public int f(int key) {
		if (this.garbage) {
			gc();
		}
		// Returns the position of key after compaction, or a negative value if it is absent.
		return ContainerHelpers.binarySearch(this.keys, this.size, key);
	}

	public String toString() {
		// b() compacts, so the loop over size sees no removed slots, and d and e do not compact
		// again.
		if (b() <= 0) {
			return "{}";
		}
		StringBuilder buffer = new StringBuilder(this.size * 28);
		buffer.append('{');
		for (int i = 0; i < this.size; i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			int key = d(i);
			buffer.append(key);
			buffer.append('=');
			Object value = e(i);
			// A map stored inside itself is printed as a placeholder, so toString does not call
			// itself without end.
			if (value != this) {
				buffer.append(value);
			} else {
				buffer.append("(this Map)");
			}
		}
		buffer.append('}');
		return buffer.toString();
	}
}
