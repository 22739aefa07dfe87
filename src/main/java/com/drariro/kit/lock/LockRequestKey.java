/*
 * Value key of four nullable strings. Equality and hash cover all four fields, so changing a field
 * after the key is stored in a hash-based collection makes it unfindable.
 */
package com.drariro.kit.lock;

import java.util.Objects;

public final class LockRequestKey {
    public String first;
    public String second;
    public String third;
    public String fourth;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LockRequestKey that = (LockRequestKey) o;
        return Objects.equals(first, that.first) &&
                Objects.equals(second, that.second) &&
                Objects.equals(third, that.third) &&
                Objects.equals(fourth, that.fourth);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third, fourth);
    }
}
