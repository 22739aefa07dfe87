/*
 * Renders a swipeable guide of two or three pages inside a ScreenView. Each bind places the page
 * indicator at the bottom centre and inflates three page layouts. It adjusts their images and
 * texts for tablets and for MiShare support, and adds the third page only when one-hop sharing is
 * supported. Page content descriptions carry the page number and total, so accessibility services
 * can announce, for example, page 2 of 3.
 */
package com.miui.mishare.activity.settingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import app.preference.dialog.DialogCheckable;

import app.lyra.LyraManager;
import app.lyra.OneHopShareManager;

import app.util2.DeviceUtil;

public class GuidePreference extends androidx.preference.Preference implements DialogCheckable {

    /**
     * Context kept from construction and used to inflate the guide pages on each bind.
     */
    private Context context;


    public GuidePreference(Context context) {
        super(context);
        this.initLayout(context);
    }

    public GuidePreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initLayout(context);
    }

    public GuidePreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initLayout(context);
    }

    public GuidePreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        setLayoutResource(com.miui.mishare.connectivity.R.layout.preference_guide);
    }

    @Override
    public boolean isDialogChecked() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ScreenView screenView = holder.itemView.findViewById(com.miui.mishare.connectivity.R.id.screen_view);
        // Anchors the indicator to the bottom centre and raises it by the
        // screen_ball_margin_bottom dimension.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = getContext().getResources().getDimensionPixelSize(com.miui.mishare.connectivity.R.dimen.screen_ball_margin_bottom);
        screenView.setSeekBarPosition(layoutParams);
        screenView.setScrollWholeScreen(true);
        screenView.setScreenTransitionType(1);
        View view = View.inflate(this.context, com.miui.mishare.connectivity.R.layout.preference_guide_1, null);
        View view2 = View.inflate(this.context, com.miui.mishare.connectivity.R.layout.preference_guide_2, null);
        View view3 = View.inflate(this.context, com.miui.mishare.connectivity.R.layout.preference_guide_3, null);
        // Descriptions first assume two pages (1 of 2, 2 of 2); later steps may overwrite them.
        view.setContentDescription(getContext().getString(com.miui.mishare.connectivity.R.string.guide_page_view1, 1, 2));
        view2.setContentDescription(getContext().getString(com.miui.mishare.connectivity.R.string.guide_page_view2_os3, 2, 2));
        // Tablets swap the images of the first two pages only.
        if (DeviceUtil.isTablet()) {
            ((ImageView)view.findViewById(com.miui.mishare.connectivity.R.id.guide_img)).setImageResource(com.miui.mishare.connectivity.R.drawable.guide_pad_1);
            ((ImageView)view2.findViewById(com.miui.mishare.connectivity.R.id.guide_img)).setImageResource(com.miui.mishare.connectivity.R.drawable.guide_pad_2);
        }
        // With MiShare support, page one gets the os3 title, summary and description, still
        // counted out of 2.
        if (LyraManager.isSupportMiShare()) {
            ((TextView)view.findViewById(com.miui.mishare.connectivity.R.id.guide_tv)).setText(com.miui.mishare.connectivity.R.string.guide_title_1_os3);
            ((TextView)view.findViewById(com.miui.mishare.connectivity.R.id.guide_sub_des)).setText(com.miui.mishare.connectivity.R.string.guide_summary_1_os3);
            view.setContentDescription(getContext().getString(com.miui.mishare.connectivity.R.string.guide_page_view1_os3, 1, 2));
        }
        // The pager is reported to accessibility services as enabled but not clickable.
        screenView.setAccessibilityDelegate(new View.AccessibilityDelegate(){

            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
                accessibilityNodeInfo.setEnabled(true);
                accessibilityNodeInfo.setClickable(false);
            }
        });
        ViewGroup.LayoutParams pageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Clearing first keeps a rebind of a recycled view from stacking duplicate pages.
        screenView.removeAllScreens();
        screenView.addView(view, 0, pageParams);
        screenView.addView(view2, 1, pageParams);
        // view3 is always inflated but attached only here. All three descriptions are rewritten
        // with a total of 3, so page one uses the os3 text even without MiShare support.
        if (OneHopShareManager.isOneHopSupported()) {
            screenView.addView(view3, 2, pageParams);
            view.setContentDescription(getContext().getString(com.miui.mishare.connectivity.R.string.guide_page_view1_os3, 1, 3));
            view2.setContentDescription(getContext().getString(com.miui.mishare.connectivity.R.string.guide_page_view2_os3, 2, 3));
            view3.setContentDescription(getContext().getString(com.miui.mishare.connectivity.R.string.guide_page_view3, 3, 3));
        }
        // Every bind returns to the first page.
        screenView.setCurrentScreen(0);
        if (DeviceUtil.isSpecialDevice()) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)screenView.getLayoutParams();
            // On these devices a bottom margin of minus 15 pixels pulls the view down.
            marginParams.setMargins(0, 0, 0, -15);
            screenView.setLayoutParams(marginParams);
        }
    }

}
