/*
 * Mutable pair of two objects whose equality and hash are built from both members, nulls allowed.
 * Because set replaces both members, one instance can be refilled and reused.
 */
package app.cache;

import pool.PoolItem;

public class ObjectPair {
	Object first;
	Object second;

	/**
	 * Two nulls are equal, and a null first argument never equals a non-null second.
	 */
	private static boolean objectsEqual(Object a, Object b) {
		if (a == b) {
			return true;
		}
		return a != null && a.equals(b);
	}

	public void set(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ObjectPair)) {
			return false;
		}
		ObjectPair o = (ObjectPair)other;
		return objectsEqual(o.first, this.first) && objectsEqual(o.second, this.second);
	}

	@Override
	public int hashCode() {
		// XORs the two hashes with null counted as 0, so a pair and its swapped twin share a hash
		// while staying unequal.
		return (this.first == null ? 0 : this.first.hashCode()) ^ (this.second != null ? this.second.hashCode() : 0);
	}

	@Override
	public String toString() {
		return "Pair{" + this.first + " " + this.second + "}";
	}
}
