/*
 * Immutable LockHolder pairing a required identifier with an optional tag name; two holders are
 * equal when both strings match, nulls included.
 */
package com.drariro.kit.lock;

import java.util.Objects;

public final class TaggedLockHolder implements LockHolder {
    public final String identifier;
    public final String tagName;

    /**
     * The identifier must be non-null while tagName may be null. LockHolder.isNoneHolder is true
     * only when both are empty strings.
     */
    public TaggedLockHolder(String identifier, String tagName) {
        this.identifier = Objects.requireNonNull(identifier);
        this.tagName = tagName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaggedLockHolder that = (TaggedLockHolder) o;
        return Objects.equals(identifier, that.identifier) &&
                Objects.equals(tagName, that.tagName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, tagName);
    }

    @Override
    public String identify() {
        return identifier;
    }

    @Override
    public String tag() {
        return tagName;
    }
}
