/*
 * Static shortcuts forwarding natural-order comparison and comparator lookup to NaturalOrdering.
 */
package ordering;

import java.util.Comparator;

public abstract class Ordering extends OrderingBase {
    public static Comparator naturalOrder() {
        return NaturalOrdering.naturalOrder();
    }

    public static int compareNatural(Comparable a, Comparable b) {
        return NaturalOrdering.compareNatural(a,b);
    }
}
