/*
 * Orders Comparable values by their own compareTo; one shared raw Comparator delegates to
 * compareNatural.
 */
package ordering;

import java.util.Comparator;

/**
 * The natural order of Comparable values (compareTo). Nulls are not allowed.
 */
public final class NaturalOrdering {
    private static final Comparator<Comparable> NATURAL = NaturalOrdering::compareNatural;

    private NaturalOrdering() {
    }

    public static Comparator naturalOrder() {
        return NATURAL;
    }

    @SuppressWarnings("unchecked")
    public static int compareNatural(Comparable a, Comparable b) {
        // A null on either side throws NullPointerException rather than sorting first or last.
        if (a == null || b == null) {
            throw new NullPointerException("natural ordering does not allow null");
        }
        return a.compareTo(b);
    }
}
