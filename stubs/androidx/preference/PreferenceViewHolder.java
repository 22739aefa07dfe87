// Stand-in for androidx.preference.PreferenceViewHolder (library not served here): only the members the app calls.
package androidx.preference;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Holder of one preference row; remembers the views it has found. */
public class PreferenceViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mCachedViews = new SparseArray<>(4);

    PreferenceViewHolder(View itemView) {
        super(itemView);
        mCachedViews.put(android.R.id.title, itemView.findViewById(android.R.id.title));
        mCachedViews.put(android.R.id.summary, itemView.findViewById(android.R.id.summary));
        mCachedViews.put(android.R.id.icon, itemView.findViewById(android.R.id.icon));
    }

    /** The row's view with this id, or null. */
    public View findViewById(int id) {
        View cached = mCachedViews.get(id);
        if (cached != null) {
            return cached;
        }
        View v = itemView.findViewById(id);
        if (v != null) {
            mCachedViews.put(id, v);
        }
        return v;
    }
}
