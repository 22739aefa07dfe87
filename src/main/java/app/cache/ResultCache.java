/*
 * Process-wide LRU cache of AnimationSpec values keyed by string, holding at most 20 entries. Null
 * keys are ignored on write and return null on read.
 */
package app.cache;

import animation.AnimationSpec;

import androidx.collection.LruCache;

public class ResultCache {
	private static final ResultCache INSTANCE = new ResultCache();

	private final LruCache<String, AnimationSpec> cache = new LruCache<>(20);

	ResultCache() {
	}

	public static ResultCache getInstance() {
		return INSTANCE;
	}

	public AnimationSpec get(String key) {
		if (key == null) {
			return null;
		}
		return this.cache.get(key);
	}

	public void put(String key, AnimationSpec spec) {
		if (key == null) {
			return;
		}
		this.cache.put(key, spec);
	}
}
