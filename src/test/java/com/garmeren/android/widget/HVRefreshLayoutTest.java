/*
 * Checks that an HVRefreshLayout set to horizontal calls its refresh listener only when a sideways
 * pull passes the threshold. A refresh layout wrapping a three-page HVViewPager becomes an
 * activity's content view. Then pull sends a full touch sequence and runs the main looper for a
 * second so any animation settles before the count is read.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HVRefreshLayoutTest {

    /** A drag to the right by dx pixels: down, two moves (the first is intercepted), up. */
    private static void pull(View view, float dx) {
        // All four events share down time t and are 10 ms apart; y stays at 200, so the drag is
        // purely horizontal.
        long t = SystemClock.uptimeMillis();
        float x = 40, y = 200;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The touch moves to half of dx first and then to dx, so the gesture ends dx pixels to the
        // right of the down point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Idling a second of main-looper time lets the slide back or the refresh settle before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void pullPastThresholdCallsListener() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As in PagerFragment: a card pager inside the refresh layout, refreshing on a sideways pull.
        HVRefreshLayout refreshLayout = new HVRefreshLayout(activity);
        HVViewPager pager = new HVViewPager(activity);
        // Pages are plain Views, and instantiateItem returns the page itself, which is why
        // isViewFromObject compares by identity.
        pager.setAdapter(new HVPagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // -1 for both sizes is MATCH_PARENT, so the pager fills the refresh layout.
        refreshLayout.addView(pager, new HVRefreshLayout.LayoutParams(-1, -1));
        activity.setContentView(refreshLayout);
        refreshLayout.setOrient(HVRefreshLayout.Orient.HORIZONTAL);
        final int[] refreshes = {0};
        refreshLayout.setOnRefreshListener(new HVRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes[0]++;
            }
        });
        // Idling once runs the pending layout, so the views have sizes before any touch arrives.
        shadowOf(Looper.getMainLooper()).idle();

        // 60dp is short of the 80dp threshold: the spinner slides back, no refresh.
        pull(refreshLayout, Util.dip2px(activity, 60));
        assertEquals(0, refreshes[0]);

        // 120dp is past it: the listener is called once and the layout is refreshing.
        pull(refreshLayout, Util.dip2px(activity, 120));
        // The first pull left the count at 0, so 1 here means the second pull called the listener
        // exactly once.
        assertEquals(1, refreshes[0]);
        assertTrue(refreshLayout.isRefreshing());
    }
}
