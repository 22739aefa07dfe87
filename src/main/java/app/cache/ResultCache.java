package app.cache;

import animation.AnimationSpec;

import k.f_2;

public class ResultCache {
	private static final ResultCache INSTANCE = new ResultCache();

	private final f_2 cache = new f_2(20);

	ResultCache() {
	}

	public static ResultCache getInstance() {
		return INSTANCE;
	}

	public AnimationSpec get(String key) {
		if (key == null) {
			return null;
		}
		return (AnimationSpec) this.cache.c(key);
	}

	public void put(String key, AnimationSpec spec) {
		if (key == null) {
			return;
		}
		this.cache.d(key, spec);
	}
}
