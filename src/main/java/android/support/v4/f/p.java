package android.support.v4.f;

/**
 * Sparse map from int keys to values held in parallel arrays c (keys) and d (values). A removal
 * only marks its slot, and compaction is deferred until a size, index or growth step needs it.
 */
public class p<E> implements Cloneable {
	// marks a removed slot until the arrays are compacted
	private static final Object a = new Object();
	/**
	 * True while removed markers may sit among the first e_3 slots.
	 */
	private boolean b = false;

	private int[] c;
	private int e_3;
	private Object[] d;

	public p() {
		this(10);
	}

	public p(int initialCapacity) {
		if (initialCapacity == 0) {
			this.c = e.a;
			this.d = e.c;
		} else {
			initialCapacity = e.a(initialCapacity);
			this.c = new int[initialCapacity];
			this.d = new Object[initialCapacity];
		}
		this.e_3 = 0;
	}

	// compacts the arrays by dropping removed entries
	private void d() {
		int i = 0;
		int n = this.e_3;
		int o = 0;
		int[] keys = this.c;
		Object[] values = this.d;
		// Two-index pass: i reads and o writes. Kept entries slide down in order and the vacated
		// value slots are nulled. Keys past o are left as they are.
		while (i < n) {
			Object o2 = values[i];
			if (o2 != a) {
				if (i != o) {
					keys[o] = keys[i];
					values[o] = o2;
					values[i] = null;
				}
				o++;
			}
			i++;
		}
		this.b = false;
		this.e_3 = o;
	}

	/**
	 * Both arrays are copied, so puts and removes on the clone leave this map alone. The values
	 * themselves are shared.
	 */
	public p<E> a() {
		p result = null;
		try {
			result = (p) super.clone();
			result.c = (int[]) this.c.clone();
			result.d = (Object[]) this.d.clone();
		} catch (CloneNotSupportedException e) {
		}
		return result;
	}

	public E a(int key) {
		return a(key, null);
	}

	public E a(int key, E valueIfKeyNotFound) {
		key = e.a(this.c, this.e_3, key);
		// A removed slot still holds its key, so a hit on the marker counts as absent.
		if (key < 0 || this.d[key] == a)
			return valueIfKeyNotFound;
		return (E) this.d[key];
	}

	/**
	 * Compacts first so the count excludes removed entries.
	 */
	public int b() {
		if (this.b) {
			d();
		}
		return this.e_3;
	}

	public void b(int key) {
		key = e.a(this.c, this.e_3, key);
		// Only the value is marked. The key stays, so a later put of the same key can reuse the
		// slot.
		if ((key >= 0) && (this.d[key] != a)) {
			this.d[key] = a;
			this.b = true;
		}
	}

	public void b(int key, E value) {
		int readIndex = e.a(this.c, e_3, key);
		if (readIndex >= 0) {
			d[readIndex] = value;
		} else {
			// Complementing the negative result gives the slot, e.g. -3 becomes 2.
			readIndex ^= -1;
			// A removed slot at that position is reused without shifting.
			if ((readIndex < e_3) && (d[readIndex] == a)) {
				c[readIndex] = key;
				d[readIndex] = value;
			} else {
				// Compacting may free room. The slot must be recomputed because entries moved.
				if (b && e_3 >= this.c.length) {
					d();
					readIndex = e.a(c, e_3, key) ^ -1;
				}
				if (e_3 >= c.length) {
					int newSize = e.a(e_3 + 1);
					int[] newKeys = new int[newSize];
					Object[] newValues = new Object[newSize];
					System.arraycopy(c, 0, newKeys, 0, c.length);
					System.arraycopy(d, 0, newValues, 0, d.length);
					c = newKeys;
					d = newValues;
				}
				// Shifts the tail right by one to open the slot.
				if (e_3 - readIndex != 0) {
					System.arraycopy(c, readIndex, c, readIndex + 1, e_3 - readIndex);
					System.arraycopy(d, readIndex, d, readIndex + 1, e_3 - readIndex);
				}
				c[readIndex] = key;
				d[readIndex] = value;
				e_3++;
			}
		}

	}

	public void c() {
		int n = this.e_3;
		Object[] values = this.d;
		for (int i = 0; i < n; i++)
			values[i] = null;
		this.e_3 = 0;
		this.b = false;
	}

	public void c(int key) {
		b(key);
	}

	public void c(int key, E value) {
		// Appending is only valid when the key exceeds the current last key; otherwise this falls
		// back to the ordered put.
		if ((this.e_3 != 0) && (key <= this.c[(this.e_3 - 1)])) {
			b(key, value);
			return;
		}
		if ((this.b) && (this.e_3 >= this.c.length)) {
			d();
		}
		if (this.e_3 >= this.c.length) {
			int n = e.a(this.e_3 + 1);
			int[] nkeys = new int[n];
			Object[] nvalues = new Object[n];
			System.arraycopy(this.c, 0, nkeys, 0, this.c.length);
			System.arraycopy(this.d, 0, nvalues, 0, this.d.length);
			this.c = nkeys;
			this.d = nvalues;
		}
		this.c[this.e_3] = key;
		this.d[this.e_3] = value;
		this.e_3 += 1;
	}

	public Object clone() {
		return a();
	}

	/**
	 * Compacts first so the index counts only live entries; it must be below b().
	 */
	public int d(int index) {
		if (this.b) {
			d();
		}
		return this.c[index];
	}

	/**
	 * Same rule as d(int): index must be below b().
	 */
	public E e(int index) {
		if (this.b) {
			d();
		}
		return (E) this.d[index];
	}

	public int f(int key) {
		if (this.b) {
			d();
		}
		return e.a(this.c, this.e_3, key);
	}

	public String toString() {
		if (b() <= 0) {
			return "{}";
		}
		// Capacity guess of 28 characters per entry.
		StringBuilder buffer = new StringBuilder(this.e_3 * 28);
		buffer.append('{');
		for (int i = 0; i < this.e_3; i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			int key = d(i);
			buffer.append(key);
			buffer.append('=');
			Object value = e(i);
			// Printing the map inside itself would recurse without end.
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
