/*
 * Shows drop-down rows built from parallel arrays of titles, summaries and icons indexed by
 * position, with the row count taken from titles alone. getDropDownView inflates the item layout
 * once per reusable view, caches its icon, title and summary views in a ViewHolder under a view
 * tag, then binds the row, hiding empty text or all text when textHidden is set. Icons can be
 * given as drawables or resource ids that are loaded into drawables.
 */
package iconadapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.mishare.connectivity.R;

public abstract class SummaryIconAdapter extends ArrayAdapter {
    protected CharSequence[] titles;
    protected CharSequence[] summaries;
    protected boolean textHidden = false;
    protected Drawable[] icons;
    private LayoutInflater inflater;
    /**
     * A convertView lacking a holder under this key is not reused; a fresh row is inflated
     * instead.
     */
    private static final int tagKey = R.id.dropDownHolderTag;

    protected SummaryIconAdapter(Context context, int id) {
        super(context,id);
        inflater = LayoutInflater.from(context);
    }

    private CharSequence getTitle(int id) {
        // A null array or one shorter than id gives null, so shorter summary or icon arrays leave
        // later rows without them.
        if (this.titles != null && id < this.titles.length) {
            return titles[id];
        }
        return null;
    }
    private Drawable getIcon(int id) {
        if (this.icons != null && id < this.icons.length) {
            return icons[id];
        }
        return null;
    }

    private CharSequence getSummary(int id) {
        if (this.summaries != null && id < this.summaries.length) {
            return summaries[id];
        }
        return null;
    }

    public CharSequence[] getTitles() {
        return titles;
    }

    public Drawable[] getIcons() {
        return icons;
    }

    public boolean isTextHidden() {
        return this.textHidden;
    }

    public void setTitles(CharSequence[] titles) {
        this.titles = titles;
    }

    @Override
    public int getCount() {
        // Only titles decides the row count; summaries and icons may be shorter or null.
        return (this.titles == null) ? 0 : this.titles.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        // Reuses convertView only if it carries a holder from this adapter.
        if (convertView == null || convertView.getTag(tagKey) == null) {
            view = inflater.inflate(R.layout.drop_down_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.icon = view.findViewById(android.R.id.icon);
            holder.title = view.findViewById(android.R.id.title);
            holder.summary = view.findViewById(android.R.id.summary);
            view.setTag(tagKey, holder);
        } else {
            view = convertView;
        }
        CharSequence title = getTitle(position);
        CharSequence summary = getSummary(position);
        Drawable icon = getIcon(position);
        Object tag = view.getTag(tagKey);
        if (tag != null) {
            ViewHolder holder = (ViewHolder)tag;
            // Hidden text is also cleared, so a reused row shows nothing stale.
            if (TextUtils.isEmpty(title) || textHidden) {
                holder.title.setText("");
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setText(title);
                holder.title.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(summary) || textHidden) {
                holder.summary.setText("");
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setText(summary);
                holder.summary.setVisibility(View.VISIBLE);
            }
            if (icon != null) {
                holder.icon.setImageDrawable(icon);
                holder.icon.setVisibility(View.VISIBLE);
                // When text is hidden, the icon takes the title as its content description so the
                // row is still labelled for accessibility.
                if (!TextUtils.isEmpty(title) && textHidden) {
                    holder.icon.setContentDescription(title);
                } else {
                    holder.icon.setContentDescription(null);
                }
            } else {
                // The icon is hidden but its previous drawable is left in place.
                holder.icon.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public Object getItem(int id) {
        // The item is the title itself, or null for an index outside titles.
        return this.titles != null && id >= 0 && id < this.titles.length ? this.titles[id] : null;
    }

    @Override
    public long getItemId(int id) {
        // Ids equal positions, which is what hasStableIds reports on.
        return (long)id;
    }

    public void setIconResIds(int[] iconResIds) {
        if (iconResIds == null) {
            setIcons(null);
        } else {
            Drawable[] tempIcons = new Drawable[iconResIds.length];
            Resources res = getContext().getResources();

            for(int i = 0; i < iconResIds.length; ++i) {
                // Ids of 0 or less become null icons: {someId, 0} yields a drawable and then null.
                if (iconResIds[i] > 0) {
                    tempIcons[i] = res.getDrawable(iconResIds[i]);
                } else {
                    tempIcons[i] = null;
                }
            }
            setIcons(tempIcons);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void setIcons(Drawable[] icons) {
        this.icons = icons;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView summary;

        private ViewHolder() { }
    }
}
