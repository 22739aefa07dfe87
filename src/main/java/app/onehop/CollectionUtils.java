package app.onehop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class CollectionUtils {
    /**
     * Copies the data into a new list and prevents any modification later.
     *
     * @param mutableData mutable list
     * @param <T>         type of element
     * @return unmodifiable list without null elements
     */
    public static <T> List<T> unmodifiableCopy(final Collection<T> mutableData) {
        // An empty input gives an empty list. A null element throws NullPointerException and no
        // list is returned.
        final List<T> result = new ArrayList<>(mutableData.size());
        for (final T item : mutableData) {
            result.add(Objects.requireNonNull(item));
        }
        return Collections.unmodifiableList(result);
    }
}
