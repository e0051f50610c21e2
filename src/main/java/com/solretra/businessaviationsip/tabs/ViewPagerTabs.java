/*
 * Builds a row of equal-width white text tabs from a ViewPager's adapter and keeps the tab of the
 * current page highlighted. setViewPager needs a pager that already has its adapter. It drops any
 * earlier tabs and adds one tab per page, each with a click listener that switches the pager to
 * that page. It then marks the current page. onPageSelected marks tabs by child index, so tab i
 * stands for adapter page i, and the two scroll callbacks do nothing.
 */
package com.solretra.businessaviationsip.tabs;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip above the main screen's pages: one tab per page title; a tap selects the page, and
 * the tab of the selected page is marked.
 */
public class ViewPagerTabs extends LinearLayout implements ViewPager.OnPageChangeListener {

    public ViewPager viewPager;

    public ViewPagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
            // Width 0 with weight 1 gives every tab an equal share of the strip; with three pages
            // each takes a third.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        onPageSelected(pager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
            // The selected tab is fully opaque and the others are dimmed to 60 percent, besides
            // the selected state that drawables can react to.
            getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
