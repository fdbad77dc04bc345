/*
 * Robolectric tests of ViewPager paging, with a ViewPagerIndicator chained as its listener that
 * forwards page events to a logger filling events. setUp lays out three plain pages and drains the
 * main looper so the pager has a width. Each test then sends synthetic touches, runs the settle
 * animation on the paused clock, and checks the logged event order and the final scroll offset.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvitix.android.ui.PagerAdapter;
import com.syvitix.android.ui.ViewPager;
import com.syvitix.android.ui.ViewPagerIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerTest {
    /**
     * Listener calls in order: "selected N" for each selection and "state S on P" for each state
     * change, where P is the page current at that moment.
     */
    private final List<String> events = new ArrayList<String>();
    private ViewPager pager;
    private ViewPagerIndicator indicator;

    @Before
    public void setUp() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new ViewPager(activity);
        indicator = new ViewPagerIndicator(activity, pager, R.drawable.bg_navbar_black, R.drawable.ic_nav_arrow_left_black, R.drawable.ic_nav_arrow_right_black, 0xffffffff, 0xffb2b2b2);
        // as NewsfeedActivity: the pager reports to the indicator, the indicator to the screen
        pager.setOnPageChangeListener(indicator);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {}
            public void onPageSelected(int position) { events.add("selected " + position); }
            public void onPageScrollStateChanged(int state) { events.add("state " + state + " on " + pager.getCurrentPage()); }
        });
        // the adapter is set before its pages exist
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            public void startUpdate(View container) {}
            public Object instantiateItem(View container, int position) {
                View v = new View(activity);
                ((ViewGroup) container).addView(v);
                return v;
            }
            public void destroyItem(View container, int position, Object object) { ((ViewGroup) container).removeView((View) object); }
            public void finishUpdate(View container) {}
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            public Parcelable saveState() { return null; }
            public void restoreState(Parcelable state, ClassLoader loader) {}
        });
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(indicator);
        root.addView(pager);
        activity.setContentView(root);
        // Runs the queued layout so the pager gets the width that drag distances and scroll
        // offsets are computed from.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, long down, long time, float x) {
        MotionEvent ev = MotionEvent.obtain(down, time, action, x, 100, 0);
        pager.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void dragPastHalfAPageSelectsTheNextPage() {
        assertEquals(3, pager.getChildCount());
        int w = pager.getWidth();
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, w * 0.9f);
        // Each move goes 0.07 of the width further left. After ten moves x is 0.9 − 0.7 = 0.2 of
        // the width, a drag of 0.7 pages, which is past the halfway point.
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, t, t + i * 100, w * (0.9f - 0.07f * i));
        touch(MotionEvent.ACTION_UP, t, t + 1100, w * 0.2f);
        // One second of looper time lets the settle finish and report its last state change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first state change is reported while still on page 0, and the selection of page 1
        // comes before the two later state changes.
        assertEquals(Arrays.asList("state 1 on 0", "selected 1", "state 2 on 1", "state 0 on 1"), events);
        // Page 1 begins one page width in, so the settled scroll equals w.
        assertEquals(w, pager.getScrollX());
    }

    @Test
    public void tapOnTheIndicatorsLeftSideGoesBackAPage() {
        // The jump happens without animation, and clearing the log drops the events that jump
        // produced.
        pager.setCurrentItem(2, false);
        events.clear();
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0);
        indicator.dispatchTouchEvent(ev);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A tap reports no state change before the selection, and both state changes after it
        // happen on page 1.
        assertEquals(Arrays.asList("selected 1", "state 2 on 1", "state 0 on 1"), events);
        assertEquals(pager.getWidth(), pager.getScrollX());
    }
}
