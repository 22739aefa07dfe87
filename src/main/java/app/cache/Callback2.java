/*
 * Declares callbacks for one value with its ValueCallback, or for a batch of results at a
 * position.
 */
package app.cache;

import anim.ValueCallback;

import java.util.List;

public interface Callback2 {
	void onResult(Object value, ValueCallback callback);

	void onBatch(Batch batch, int position, List<Object> results, Batch current);
}
