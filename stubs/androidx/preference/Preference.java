// Stand-in for androidx.preference.Preference (library not served here): only the members the app calls.
package androidx.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.AbsSavedState;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One row of a preference screen. It keeps its key, title, summary, icon, enabled and visible state,
 * persists its value under the key in the app's default shared preferences, and reports changes to
 * the adapter that shows it.
 */
public class Preference {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    /** The android attributes a preference reads from xml or its style, sorted as obtainStyledAttributes needs. */
    static final int[] ATTRS = sorted(new int[]{
            android.R.attr.key, android.R.attr.title, android.R.attr.summary, android.R.attr.icon,
            android.R.attr.layout, android.R.attr.widgetLayout, android.R.attr.enabled,
            android.R.attr.selectable, android.R.attr.persistent, android.R.attr.defaultValue,
            android.R.attr.order, android.R.attr.singleLineTitle, android.R.attr.iconSpaceReserved,
            android.R.attr.shouldDisableView});

    /** Listener the app sets with setOnPreferenceChangeListener. */
    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    /** Listener the app sets with setOnPreferenceClickListener. */
    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    /** Tells the adapter showing this preference what to redraw. */
    interface OnPreferenceChangeInternalListener {
        void onPreferenceChange(Preference preference);

        void onPreferenceVisibilityChange(Preference preference);

        void onPreferenceHierarchyChange(Preference preference);
    }

    private final Context mContext;
    private String mKey;
    private CharSequence mTitle;
    private CharSequence mSummary;
    private Drawable mIcon;
    private int mIconResId;
    private int mLayoutResId;
    private int mWidgetLayoutResId;
    private boolean mEnabled = true;
    private boolean mSelectable = true;
    private boolean mVisible = true;
    private boolean mPersistent = true;
    private boolean mSingleLineTitle = true;
    private boolean mIconSpaceReserved = true;
    private boolean mShouldDisableView = true;
    private int mOrder = Integer.MAX_VALUE;
    Object mDefaultValue;
    private Intent mIntent;
    private OnPreferenceChangeListener mOnChangeListener;
    private OnPreferenceClickListener mOnClickListener;
    private PreferenceGroup mParentGroup;
    private OnPreferenceChangeInternalListener mListener;
    private boolean mAttached;
    private final View.OnClickListener mClickListener = v -> performClick();

    public Preference(Context context) {
        this(context, null);
    }

    public Preference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        mContext = context;
        // Only the android: attributes in ATTRS are read here. The library also reads the app:
        // namespace forms (app:key, app:title and so on) and prefers them.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes);
        try {
            mKey = a.getString(index(android.R.attr.key));
            mTitle = a.getText(index(android.R.attr.title));
            mSummary = a.getText(index(android.R.attr.summary));
            mIconResId = a.getResourceId(index(android.R.attr.icon), 0);
            mLayoutResId = a.getResourceId(index(android.R.attr.layout), 0);
            mWidgetLayoutResId = a.getResourceId(index(android.R.attr.widgetLayout), 0);
            mEnabled = a.getBoolean(index(android.R.attr.enabled), true);
            mSelectable = a.getBoolean(index(android.R.attr.selectable), true);
            mPersistent = a.getBoolean(index(android.R.attr.persistent), true);
            mOrder = a.getInt(index(android.R.attr.order), Integer.MAX_VALUE);
            mSingleLineTitle = a.getBoolean(index(android.R.attr.singleLineTitle), true);
            mIconSpaceReserved = a.getBoolean(index(android.R.attr.iconSpaceReserved), true);
            mShouldDisableView = a.getBoolean(index(android.R.attr.shouldDisableView), true);
            // The library gets the default from the subclass through onGetDefaultValue. Here the
            // raw value becomes a Boolean, Integer or String, whatever the subclass.
            mDefaultValue = defaultValue(a.peekValue(index(android.R.attr.defaultValue)));
        } finally {
            a.recycle();
        }
        if (attrs != null) {
            // This is read from the raw xml only, so a style cannot set it, unlike the library,
            // which reads isPreferenceVisible through its styled attributes.
            mVisible = attrs.getAttributeBooleanValue(APP_NS, "isPreferenceVisible", true);
        }
    }

    static int[] sorted(int[] attrs) {
        int[] copy = attrs.clone();
        Arrays.sort(copy);
        return copy;
    }

    static int index(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    private static Object defaultValue(TypedValue v) {
        if (v == null || v.type == TypedValue.TYPE_NULL) {
            return null;
        }
        if (v.type == TypedValue.TYPE_INT_BOOLEAN) {
            return v.data != 0;
        }
        if (v.type >= TypedValue.TYPE_FIRST_INT && v.type <= TypedValue.TYPE_LAST_INT) {
            return v.data;
        }
        return v.coerceToString() == null ? null : v.coerceToString().toString();
    }

    public Context getContext() {
        return mContext;
    }

    public String getKey() {
        return mKey;
    }

    public void setLayoutResource(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    int getLayoutResource() {
        return mLayoutResId;
    }

    int getWidgetLayoutResource() {
        return mWidgetLayoutResId;
    }

    /** The widget shown at the row's end when no widget layout is set; none for a plain preference. */
    View onCreateDefaultWidget(Context context) {
        return null;
    }

    public void setSummary(int summaryResId) {
        setSummary(mContext.getString(summaryResId));
    }

    public void setSummary(CharSequence summary) {
        if (!TextUtils.equals(mSummary, summary)) {
            mSummary = summary;
            notifyChanged();
        }
    }

    public CharSequence getSummary() {
        return mSummary;
    }

    public void setTitle(int titleResId) {
        setTitle(mContext.getString(titleResId));
    }

    public void setTitle(CharSequence title) {
        if (!TextUtils.equals(mTitle, title)) {
            mTitle = title;
            notifyChanged();
        }
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    /** A hidden preference (or one in a hidden group) gets no row. */
    public final void setVisible(boolean visible) {
        if (mVisible != visible) {
            mVisible = visible;
            if (mListener != null) {
                mListener.onPreferenceVisibilityChange(this);
            }
        }
    }

    public final boolean isVisible() {
        return mVisible;
    }

    public void setEnabled(boolean enabled) {
        if (mEnabled != enabled) {
            mEnabled = enabled;
            notifyChanged();
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** An unselectable row takes no clicks and no focus. */
    public void setSelectable(boolean selectable) {
        if (mSelectable != selectable) {
            mSelectable = selectable;
            notifyChanged();
        }
    }

    public boolean isSelectable() {
        return mSelectable;
    }

    /** Without an icon, whether the icon's space stays. */
    public void setIconSpaceReserved(boolean iconSpaceReserved) {
        if (mIconSpaceReserved != iconSpaceReserved) {
            mIconSpaceReserved = iconSpaceReserved;
            notifyChanged();
        }
    }

    public void setSingleLineTitle(boolean singleLineTitle) {
        if (mSingleLineTitle != singleLineTitle) {
            mSingleLineTitle = singleLineTitle;
            notifyChanged();
        }
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        mOnChangeListener = listener;
    }

    public OnPreferenceChangeListener getOnPreferenceChangeListener() {
        return mOnChangeListener;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        mOnClickListener = listener;
    }

    public OnPreferenceClickListener getOnPreferenceClickListener() {
        return mOnClickListener;
    }

    public PreferenceGroup getParent() {
        return mParentGroup;
    }

    void assignParent(PreferenceGroup parent) {
        mParentGroup = parent;
    }

    void setIntent(Intent intent) {
        mIntent = intent;
    }

    Drawable getIcon() {
        if (mIcon == null && mIconResId != 0) {
            mIcon = mContext.getDrawable(mIconResId);
        }
        return mIcon;
    }

    /** Asks the change listener whether the new value may be applied. */
    public boolean callChangeListener(Object newValue) {
        return mOnChangeListener == null || mOnChangeListener.onPreferenceChange(this, newValue);
    }

    /** The row is bound again. */
    protected void notifyChanged() {
        if (mListener != null) {
            mListener.onPreferenceChange(this);
        }
    }

    void notifyHierarchyChanged() {
        if (mListener != null) {
            mListener.onPreferenceHierarchyChange(this);
        }
    }

    void setOnPreferenceChangeInternalListener(OnPreferenceChangeInternalListener listener) {
        mListener = listener;
    }

    /** What a click does to the preference itself; the base does nothing else. */
    protected void onClick() {
    }

    void performClick() {
        if (!isEnabled() || !isSelectable()) {
            return;
        }
        onClick();
        if (mOnClickListener != null && mOnClickListener.onPreferenceClick(this)) {
            return;
        }
        // The library offers the click to the PreferenceManager's tree-click listener (the
        // fragment's onPreferenceTreeClick) before the intent. That step is skipped here, so the
        // intent starts unless the click listener returned true.
        if (mIntent != null) {
            mContext.startActivity(mIntent);
        }
    }

    /** The preference has joined a shown hierarchy. */
    public void onAttached() {
        mAttached = true;
    }

    public void onDetached() {
        mAttached = false;
    }

    boolean isAttached() {
        return mAttached;
    }

    /** Called when the preference joins a hierarchy: loads its persisted (or default) value. */
    void dispatchSetInitialValue() {
        if (shouldPersist() && getSharedPreferences().contains(mKey)) {
            onSetInitialValue(null);
        } else if (mDefaultValue != null) {
            onSetInitialValue(mDefaultValue);
        }
    }

    /** A null default means "use the persisted value". */
    protected void onSetInitialValue(Object defaultValue) {
    }

    protected Parcelable onSaveInstanceState() {
        return AbsSavedState.EMPTY_STATE;
    }

    protected void onRestoreInstanceState(Parcelable state) {
        if (state != AbsSavedState.EMPTY_STATE && state != null) {
            throw new IllegalArgumentException("Wrong state class -- expecting Preference State");
        }
    }

    public boolean isPersistent() {
        return mPersistent;
    }

    boolean shouldPersist() {
        return mKey != null && mPersistent;
    }

    SharedPreferences getSharedPreferences() {
        // This always uses the default file name in private mode. The library uses the
        // PreferenceManager's file name and mode, and a PreferenceDataStore when one is set.
        return mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    boolean persistBoolean(boolean value) {
        if (!shouldPersist()) {
            return false;
        }
        // This writes even when the value is unchanged, unlike the library, which returns true
        // without writing when the persisted value already equals it.
        getSharedPreferences().edit().putBoolean(mKey, value).apply();
        return true;
    }

    boolean getPersistedBoolean(boolean defaultReturnValue) {
        if (!shouldPersist()) {
            return defaultReturnValue;
        }
        return getSharedPreferences().getBoolean(mKey, defaultReturnValue);
    }

    public Set<String> getPersistedStringSet(Set<String> defaultReturnValue) {
        if (!shouldPersist()) {
            return defaultReturnValue;
        }
        return getSharedPreferences().getStringSet(mKey, defaultReturnValue);
    }

    public boolean persistStringSet(Set<String> values) {
        if (!shouldPersist()) {
            return false;
        }
        getSharedPreferences().edit().putStringSet(mKey, values == null ? null : new HashSet<>(values)).apply();
        return true;
    }

    /** The checked state the app's dialog rows report; a plain preference is never checked. */
    public boolean isDialogChecked() {
        return false;
    }

    /** Whether the accessibility services are on, so the row's custom accessibility setup is worth doing. */
    public boolean isAccessibilityEnabled() {
        AccessibilityManager am = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled();
    }

    /** Binds the row's view: title, summary, icon, enabled and clickable state onto the row. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        View itemView = holder.itemView;
        itemView.setOnClickListener(mClickListener);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        if (summaryView != null) {
            CharSequence summary = getSummary();
            if (!TextUtils.isEmpty(summary)) {
                summaryView.setText(summary);
                summaryView.setVisibility(View.VISIBLE);
            } else {
                summaryView.setVisibility(View.GONE);
            }
        }
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            CharSequence title = getTitle();
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
                // This is applied every time. The library sets single-line only when
                // singleLineTitle was given in xml or through setSingleLineTitle, and otherwise
                // keeps the layout's own setting.
                titleView.setSingleLine(mSingleLineTitle);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        View iconView = holder.findViewById(android.R.id.icon);
        if (iconView instanceof ImageView) {
            Drawable icon = getIcon();
            ((ImageView) iconView).setImageDrawable(icon);
            iconView.setVisibility(icon != null ? View.VISIBLE : (mIconSpaceReserved ? View.INVISIBLE : View.GONE));
        }
        setEnabledStateOnViews(itemView, !mShouldDisableView || isEnabled());
        boolean selectable = isSelectable();
        itemView.setFocusable(selectable);
        itemView.setClickable(selectable);
    }

    static void setEnabledStateOnViews(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                setEnabledStateOnViews(vg.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(mTitle)) {
            sb.append(mTitle).append(' ');
        }
        if (!TextUtils.isEmpty(mSummary)) {
            sb.append(mSummary).append(' ');
        }
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : getClass().getSimpleName();
    }

    /** Saved state of a preference subclass: the state of its super class plus its own fields. */
    public static class BaseSavedState extends AbsSavedState {
        public static final Parcelable.Creator<BaseSavedState> CREATOR = new Parcelable.Creator<BaseSavedState>() {
            @Override
            public BaseSavedState createFromParcel(Parcel in) {
                return new BaseSavedState(in);
            }

            @Override
            public BaseSavedState[] newArray(int size) {
                return new BaseSavedState[size];
            }
        };

        public BaseSavedState(Parcel source) {
            super(source);
        }

        public BaseSavedState(Parcelable superState) {
            super(superState);
        }
    }
}
