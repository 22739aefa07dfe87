/*
 * Shows a gallery row: a title, a summary, and either a pager of page layouts with a page
 * indicator or one static layout. The constructor loads the page layout ids and the per-page
 * titles and summaries from array resources. onBindViewHolder builds the views once, keyed on
 * container being null, and PageAdapter inflates each page from pageLayoutIds. When
 * isDividerVisible() is true and the title shows, the container becomes one accessibility node
 * whose text, accessibilityText, is updated by a page callback and read by an accessibility
 * delegate; onDetached unregisters the pager callbacks.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.OriginalViewPager2;

import miuix.miuixbasewidget.widget.PageIndicator;

import pager.GalleryViewPager;

import com.miui.mishare.connectivity.R;

import app.display.DimenUtils;

public class GalleryPreference extends BasePreference {
    /**
     * Single layout shown when no page layouts are given; 0 means none.
     */
    private int layoutResId;
    /**
     * Null until the first bind. Once set, later binds skip all view setup.
     */
    private LinearLayout container;
    private TextView titleView;
    private TextView summaryView;
    private GalleryViewPager viewPager;
    private PageIndicator pageIndicator;
    /**
     * Returned by isRequired in place of the base icon-space flag.
     */
    private boolean titleAboveImage;
    private CharSequence title;
    private CharSequence summary;
    /**
     * Null when no page layout array is set; otherwise its length is the page count.
     */
    private int[] pageLayoutIds;
    /**
     * May be null or shorter than pageLayoutIds; pages past the end show no title.
     */
    private CharSequence[] pageTitles;
    private CharSequence[] pageSummaries;
    private Context context;
    /**
     * Registered only when isDividerVisible() is true at the first bind, and cleared in
     * onDetached.
     */
    private OriginalViewPager2.OnPageChangeCallback accessibilityPageListener;
    private OriginalViewPager2.OnPageChangeCallback indicatorPageListener;
    /**
     * Spoken text for the container, written at bind and on page changes and read by the
     * delegate's node info.
     */
    private String accessibilityText;
    private LayoutInflater inflater;

    public GalleryPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.GalleryPreference);
    }

    public GalleryPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Resolved with the given default style, which is R.style.GalleryPreference when one of
        // the shorter constructors is used.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GalleryPreference, defStyleAttr, defStyleRes);
        layoutResId = a.getResourceId(R.styleable.GalleryPreference_layout, 0);
        titleAboveImage = a.getBoolean(R.styleable.BasePreference_iconSpaceEnabled, false);
        // Takes a copy of the base preference's title and summary so onBindViewHolder can apply
        // them once views exist.
        title = getTitle();
        summary = getSummary();
        int layoutsRes = a.getResourceId(R.styleable.GalleryPreference_pageLayouts, 0);
        int titlesRes = a.getResourceId(R.styleable.GalleryPreference_pageTitles, 0);
        int summariesRes = a.getResourceId(R.styleable.GalleryPreference_pageSummaries, 0);
        a.recycle();
        pageLayoutIds = loadLayoutIds(layoutsRes);
        pageTitles = loadStrings(titlesRes);
        pageSummaries = loadStrings(summariesRes);
    }

    /**
     * Always false, whatever the base class read for selectable.
     */
    @Override
    public boolean isSelectableEnabled() {
        return false;
    }

    /**
     * Before the first bind no view exists, so a detached TextView holds the text. Binding
     * replaces the reference with the layout's view and applies the stored summary field, so the
     * text is not lost.
     */
    @Override
    public void setSummary(@NonNull CharSequence summary) {
        this.summary = summary;
        if (summaryView == null) {
            summaryView = new TextView(context);
        }
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
        summaryView.setText(summary);
    }

    @Override
    public boolean isRequired() {
        return titleAboveImage;
    }

    /**
     * Follows setSummary: it stores the text and updates whichever title view is current, and
     * empty text hides it.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView == null) {
            titleView = new TextView(context);
        }
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        titleView.setText(title);
    }

    /**
     * Runs after every layout pass: text that wraps to more than one line is start-aligned, and a
     * single line is centered. A null view is ignored.
     */
    private void addLayoutListener(final TextView textView) {
        if (textView != null) {
            textView.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
                if (textView.getLineCount() > 1) {
                    textView.setGravity(Gravity.START);
                } else {
                    textView.setGravity(Gravity.CENTER);
                }

            });
        }

    }

    /**
     * Returns null for id 0, which onBindViewHolder treats as no pager. An entry with no resource
     * becomes 0.
     */
    private int[] loadLayoutIds(final int layoutsRes) {
        if (layoutsRes == 0) {
            return null;
        }
        final TypedArray layouts = context.getResources().obtainTypedArray(layoutsRes);
        final int count = layouts.length();
        final int[] layoutIds = new int[count];
        for (int i = 0; i < count; i++) {
            layoutIds[i] = layouts.getResourceId(i, 0);
        }
        layouts.recycle();
        return layoutIds;
    }

    /**
     * getStringArray returns String elements, which is why the page callback can cast a title to
     * String.
     */
    private CharSequence[] loadStrings(final int idsRes) {
        if (idsRes == 0) {
            return null;
        }
        return context.getResources().getStringArray(idsRes);
    }

    @Override
    @CallSuper
    public void onBindViewHolder(@NonNull PreferenceViewHolder viewHolder) {
        // All setup runs once per instance; a later bind with another holder finds container set
        // and changes nothing.
        if (container == null) {
            container = (LinearLayout) viewHolder.findViewById(R.id.galleryContainer);
            titleView = (TextView) viewHolder.findViewById(R.id.galleryTitle);
            summaryView = (TextView) viewHolder.findViewById(R.id.gallerySummary);
            addLayoutListener(summaryView);
            View imageLayout = null;
            // Pages take priority: when a page array exists, layoutResId is not used.
            if (pageLayoutIds != null) {
                viewPager = createViewPager();
                if (isDividerVisible()) {
                    // On each page change, rebuilds the spoken text from that page's title and
                    // summary and announces it only if the container has accessibility focus. For
                    // example, a page with no title and summary "B" gives " B", with a leading
                    // space.
                    accessibilityPageListener = new OriginalViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageSelected(int position) {
                            super.onPageSelected(position);
                            accessibilityText = "";
                            if (pageTitles != null && position >= 0 && position < pageTitles.length) {
                                accessibilityText = (String) pageTitles[position];
                            }

                            if (pageSummaries != null && position >= 0 && position < pageSummaries.length) {
                                accessibilityText = accessibilityText + " " + pageSummaries[position];
                            }

                            if (container.isAccessibilityFocused()) {
                                container.announceForAccessibility(accessibilityText);
                            }

                        }
                    };
                    viewPager.registerOnPageChangeCallback(accessibilityPageListener);
                }
                // Index 0 inserts the pager before the container's existing children.
                container.addView(viewPager, 0);
                pageIndicator = new PageIndicator(context);
                // Equal to pageLayoutIds.length, read once at bind.
                pageIndicator.setIndicatorCount(viewPager.getAdapter().getItemCount());
                // Selecting a position on the indicator moves the pager to that page.
                pageIndicator.setOnPageChangeListener(new PageIndicator.OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int position) {
                        viewPager.setCurrentItem(position);
                    }
                });
                // The null check keeps this listener from being registered twice. onDetached
                // removes it and resets it to null.
                if (indicatorPageListener == null) {
                    indicatorPageListener = new OriginalViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                            pageIndicator.setCurrentPosition(position);
                            pageIndicator.setCurrentPositionOffset(positionOffset);
                        }
                    };
                    viewPager.registerOnPageChangeCallback(indicatorPageListener);
                }

                // Added last, after all existing children.
                container.addView(pageIndicator);
            } else if (layoutResId != 0) {
                // Inflated with container as parent so it gets matching layout params, but left
                // unattached until the insert at index 0.
                imageLayout = inflater.inflate(layoutResId, container, false);
                container.addView(imageLayout, 0);
            }

            // Uses the stored field, so a title set before the first bind reaches the bound view.
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }

            if (TextUtils.isEmpty(summary)) {
                summaryView.setVisibility(View.GONE);
            } else {
                summaryView.setText(summary);
            }

            // Applies only when there are no page summaries, title or summary. The LinearLayout
            // check in applyTopMargin passes because addView gave the indicator the container's
            // default params.
            if (pageSummaries == null && TextUtils.isEmpty(title) && TextUtils.isEmpty(summary) && pageIndicator != null) {
                applyTopMargin(pageIndicator, 4);
            }

            // Folds title, summary, image and indicator into one accessibility node on the
            // container, so a screen reader meets them as a single item.
            if (isDividerVisible() && titleView.getVisibility() == View.VISIBLE) {
                container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                summaryView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // For example, title "Photos" and summary "Swipe" give "Photos Swipe".
                accessibilityText = concatTexts(titleView, summaryView);
                if (imageLayout != null) {
                    imageLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }

                if (pageIndicator != null) {
                    pageIndicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }

                ViewCompat.setAccessibilityDelegate(container, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        // Reports the SeekBar class and the state description only while the
                        // indicator is visible.
                        if (pageIndicator != null && pageIndicator.getVisibility() == View.VISIBLE) {
                            info.setClassName(SeekBar.class.getName());
                            info.setStateDescription("\u200b");
                        }

                        info.setContentDescription(accessibilityText);
                        // The scroll actions are listed whenever this delegate is installed,
                        // including the static-layout case with no pager, where performing them
                        // moves nothing but still returns true.
                        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
                        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
                        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SET_PROGRESS);
                    }

                    @Override
                    public boolean performAccessibilityAction(View host, int action, Bundle args) {
                        if (super.performAccessibilityAction(host, action, args)) {
                            return true;
                        } else {
                            int count;
                            // ACTION_SCROLL_BACKWARD moves one page back and ACTION_SCROLL_FORWARD
                            // one page forward, both animated and stopped at the first and last
                            // page. Both report handled even when no move happened.
                            switch (action) {
                                case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
                                    if (viewPager != null && viewPager.getCurrentItem() > 0) {
                                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                                    }

                                    return true;
                                case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
                                    if (viewPager != null && viewPager.getAdapter() != null) {
                                        count = viewPager.getAdapter().getItemCount();
                                        if (count > 0 && viewPager.getCurrentItem() < count - 1) {
                                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                        }
                                    }

                                    return true;
                                default:
                                    return false;
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * Joins the non-empty title and summary with one space. For example, an empty title with
     * summary "Swipe" gives "Swipe" with no leading space.
     */
    private String concatTexts(final TextView titleTextView, final TextView summaryTextView) {
        final StringBuilder builder = new StringBuilder();
        if (titleTextView != null) {
            final CharSequence titleText = titleTextView.getText();
            if (!TextUtils.isEmpty(titleText)) {
                builder.append(titleText);
            }
        }
        if (summaryTextView != null) {
            final CharSequence summaryText = summaryTextView.getText();
            if (!TextUtils.isEmpty(summaryText)) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(summaryText);
            }
        }
        return builder.toString();
    }

    /**
     * id is passed to DimenUtils.resolveDimen. The margin is set only when the view already has
     * LinearLayout params; otherwise nothing changes.
     */
    private void applyTopMargin(View v, int id) {
        int marginTop = DimenUtils.resolveDimen(context, id);
        ViewGroup.LayoutParams l = v.getLayoutParams();
        if (l instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) l).setMargins(0, marginTop, 0, 0);
            // Setting the params again makes the view lay out with the new margin.
            v.setLayoutParams(l);
        }
    }

    /**
     * Unregisters both pager callbacks and sets them to null; container and viewPager are kept.
     */
    @Override
    public void onDetached() {
        super.onDetached();
        if (viewPager != null && accessibilityPageListener != null) {
            viewPager.unregisterOnPageChangeCallback(accessibilityPageListener);
            accessibilityPageListener = null;
        }

        if (viewPager != null && indicatorPageListener != null) {
            viewPager.unregisterOnPageChangeCallback(indicatorPageListener);
            indicatorPageListener = null;
        }

    }

    /**
     * Builds a new pager with its own adapter on each call; the class calls it only from the first
     * bind.
     */
    private GalleryViewPager createViewPager() {
        GalleryViewPager viewPager = new GalleryViewPager(context);
        viewPager.setAdapter(new PageAdapter());
        viewPager.setOrientation(0);
        return viewPager;
    }

    /**
     * Turns pageLayoutIds into pager pages. Every page uses the gallery_page layout, with that
     * page's own layout inserted first.
     */
    private class PageAdapter extends RecyclerView.Adapter<PageViewHolder> {
        @Override
        public PageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.gallery_page, viewGroup, false);
            return new PageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final PageViewHolder viewHolder, int position) {
            bindPage(viewHolder, position);
        }

        public void bindPage(@NonNull final PageViewHolder viewHolder, int position) {
            ViewGroup viewGroup = (ViewGroup) viewHolder.itemView;
            // A holder reused for another position still has the previous page's layout at index 0
            // as a third child; removing it leaves one page layout per holder.
            if (viewGroup.getChildCount() == 3) {
                viewGroup.removeViewAt(0);
            }

            // position is below pageLayoutIds.length because getItemCount returns that length.
            int layoutId = pageLayoutIds[position];
            View imageLayout = inflater.inflate(layoutId, (ViewGroup) viewHolder.itemView, false);
            viewGroup.addView(imageLayout, 0);
            // For example, with 3 layouts and 2 titles, page 2 hides its title.
            if (pageTitles != null && position < pageTitles.length) {
                CharSequence pageTitle = pageTitles[position];
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.title.setText(pageTitle);
            } else {
                viewHolder.title.setVisibility(View.GONE);
            }

            if (pageSummaries != null && position < pageSummaries.length) {
                CharSequence pageSummary = pageSummaries[position];
                viewHolder.summary.setVisibility(View.VISIBLE);
                viewHolder.summary.setText(pageSummary);
            } else {
                viewHolder.summary.setVisibility(View.GONE);
            }

            // container is already set here, since onBindViewHolder assigns it before creating the
            // pager. Each page bind that reaches this branch replaces the container's delegate;
            // this one maps ACTION_SCROLL_FORWARD to the previous page and ACTION_SCROLL_BACKWARD
            // to the next.
            if (isDividerVisible() && viewHolder.title.getVisibility() == View.VISIBLE) {
                container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                viewHolder.title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                viewHolder.summary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                if (imageLayout != null) {
                    imageLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }

                if (pageIndicator != null) {
                    pageIndicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }

                ViewCompat.setAccessibilityDelegate(container, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        if (pageIndicator != null && pageIndicator.getVisibility() == View.VISIBLE) {
                            info.setClassName(SeekBar.class.getName());
                            info.setStateDescription("\u200b");
                        }

                        info.setContentDescription(accessibilityText);
                        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
                        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
                        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SET_PROGRESS);
                    }

                    @Override
                    public boolean performAccessibilityAction(View host, int action, Bundle args) {
                        if (super.performAccessibilityAction(host, action, args)) {
                            return true;
                        } else {
                            int count;
                            switch (action) {
                                case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
                                    if (viewPager != null && viewPager.getCurrentItem() > 0) {
                                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                                    }

                                    return true;
                                case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
                                    if (viewPager != null && viewPager.getAdapter() != null) {
                                        count = viewPager.getAdapter().getItemCount();
                                        if (count > 0 && viewPager.getCurrentItem() < count - 1) {
                                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                        }
                                    }

                                    return true;
                                default:
                                    return false;
                            }
                        }
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // pageLayoutIds is non-null here because the pager and adapter are created only when
            // it is set.
            return pageLayoutIds.length;
        }
    }

    /**
     * Finds the page's text views and adds the line-count alignment listener once per holder.
     */
    private class PageViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView summary;

        public PageViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.pageTitle);
            summary = itemView.findViewById(R.id.pageSummary);
            addLayoutListener(summary);
            // With neither text array present, both views are hidden when the holder is created;
            // bindPage also sets their visibility for each position.
            if (pageTitles == null && pageSummaries == null) {
                title.setVisibility(View.GONE);
                summary.setVisibility(View.GONE);
            }

        }
    }
}
