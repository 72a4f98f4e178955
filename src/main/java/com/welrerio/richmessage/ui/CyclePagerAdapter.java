package com.welrerio.richmessage.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * An endless pager over a few page views: position p shows views.get(p % size). Callers start at
 * size * 1000 so that the user can page both ways.
 */
public class CyclePagerAdapter extends PagerAdapter {

    private static final int CYCLE_COUNT = Integer.MAX_VALUE / 2;

    private List<View> mViews;

    public CyclePagerAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.isEmpty() ? 0 : CYCLE_COUNT;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position % mViews.size());
        // The same view serves every position of its cycle: move it to the new position.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The pager may have given the view to a newer position of its cycle already.
        if (mViews.size() > 3) {
            container.removeView((View) object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
