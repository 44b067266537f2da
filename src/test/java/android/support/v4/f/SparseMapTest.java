/*
 * Exercises the int-keyed map p through its one-letter methods and checks the results against
 * toString, which is expected to list entries as {key=value, ...} in ascending key order whatever
 * the insertion order. The first test mixes adds, removals and re-adds of one key. The second
 * fills 40 keys from a zero-size start, expects 20 to remain after c on the even keys, and expects
 * a copy to change without affecting the original.
 */
package android.support.v4.f;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SparseMapTest {
    @Test
    public void putGetRemoveAndReuse() {
        p<String> map = new p<>();
        map.b(30, "c");
        map.b(10, "a");
        map.b(20, "b");
        assertEquals("{10=a, 20=b, 30=c}", map.toString());
        assertEquals("b", map.a(20));
        assertEquals("none", map.a(25, "none"));

        map.b(20);
        assertNull(map.a(20));
        map.b(20, "B");
        assertEquals("B", map.a(20));
        map.c(20);
        map.b(15, "x");
        assertEquals("{10=a, 15=x, 30=c}", map.toString());

        map.c(40, "d");
        map.c(5, "z");
        assertEquals("{5=z, 10=a, 15=x, 30=c, 40=d}", map.toString());
        assertEquals(2, map.f(15));
        // ~1 is the complement of insertion point 1, the form ContainerHelpers.binarySearch
        // returns for a missing key: 7 falls between 5 and 10 in {5, 10, 15, 30, 40}.
        assertEquals(~1, map.f(7));
    }

    @Test
    public void growthCompactionAndClone() {
        p<Integer> map = new p<>(0);
        for (int i = 0; i < 40; i++) {
            map.c(i, i * 10);
        }
        assertEquals(40, map.b());
        for (int i = 0; i < 40; i += 2) {
            map.c(i);
        }
        assertEquals(20, map.b());
        // The remaining odd keys run 1, 3, 5, so the third position holds key 5 with value 50, as
        // both expected values say.
        assertEquals(5, map.d(2));
        assertEquals(Integer.valueOf(50), map.e(2));

        p<Integer> copy = map.a();
        copy.b(1, 99);
        copy.b(100, 1);
        assertEquals(Integer.valueOf(10), map.a(1));
        assertNull(map.a(100));
        assertEquals(21, copy.b());

        map.c();
        assertEquals("{}", map.toString());
    }
}
