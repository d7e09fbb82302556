/*
 * Drives a SpringRecyclerView in a bare activity with synthetic touch events and simulated
 * main-looper time, then checks scroll offsets, child positions and scroll states. Each test picks
 * a layout manager and item count through show, sends MotionEvents through touch or dragBy, and
 * lets layout and animations run with frames. The event clock in time only moves forward, so each
 * event is stamped later than the last, and the gaps between moves set the velocity the list sees
 * at release.
 */
package com.belriza.recyclerview.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The search and card lists: a SpringRecyclerView scrolled, flung and pulled by touch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi", application = Application.class)
public class SpringRecyclerViewTest {
    /**
     * Every row is this tall, so the 500 px high list shows exactly five rows and row N starts at
     * scroll offset N * 100.
     */
    private static final int ITEM_HEIGHT = 100;

    private Activity activity;
    private SpringRecyclerView list;
    /**
     * Clock for touch events, separate from the looper clock that frames advances; the gaps
     * between events are what matter, since they set the release velocity.
     */
    private long time;

    /** Rows of 100 px; type 0 rows span the whole grid line, type 1 rows one span. */
    private static class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements SpringRecyclerView.SpringItemPositioner {
        /**
         * Item texts; getItemViewType reads their prefix, so a test can turn a row into a
         * full-width header by renaming it.
         */
        final List<String> items = new ArrayList<>();
        /**
         * Counts holders created and binds done, so tests can tell recycling apart from rebinding.
         */
        int created;
        int bound;

        RowAdapter(int count) {
            for (int i = 0; i < count; i++) {
                items.add("item " + i);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            created++;
            TextView view = new TextView(parent.getContext());
            // The fixed 100 px height matches what getItemViewHeightForPosition reports to the
            // list.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bound++;
            ((TextView) holder.itemView).setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any text starting with "header" is type 0, including the "header 2" row the grid
            // test inserts.
            return items.get(position).startsWith("header") ? 0 : 1;
        }

        @Override
        public int getItemViewHeightForPosition(int position) {
            // Same height for every position, agreeing with hasUniformViewHeight and with the 100
            // px layout params.
            return ITEM_HEIGHT;
        }

        @Override
        public boolean hasUniformViewHeight() {
            return true;
        }
    }

    @Before
    public void setUp() {
        // Robolectric's setup runs create, start and resume, so the activity can take a content
        // view and lay it out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        list = new SpringRecyclerView(activity);
        // A fixed 480 x 500 px size makes the asserted offsets exact; x = 240 in touch is its
        // horizontal middle.
        root.addView(list, new FrameLayout.LayoutParams(480, 500));
        // Starting from the current uptime keeps the first event times in step with the looper
        // clock.
        time = SystemClock.uptimeMillis();
    }

    /**
     * Sets the layout manager, then the adapter, and runs 100 ms of frames so the first layout
     * pass has happened before the caller reads children.
     */
    private RowAdapter show(RecyclerView.LayoutManager layoutManager, int count) {
        RowAdapter adapter = new RowAdapter(count);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        frames(100);
        return adapter;
    }

    private void frames(long millis) {
        // Runs every main-looper task due within that much simulated time, which drives layout
        // passes, scroller steps and item animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, int y, long afterMillis) {
        time += afterMillis;
        // Down time equals event time for every event, and x stays at 240; each event is recycled
        // after dispatch.
        MotionEvent event = MotionEvent.obtain(time, time, action, 240, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A slow drag, moves 5 s apart so that the release does not fling, scrolling by 'distance'. */
    private void dragBy(int fromY, int distance, int moves) {
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // A positive distance moves the finger up (direction -1), which scrolls the content down,
        // as in the drag from 1500 by 1000.
        int direction = distance < 0 ? 1 : -1;
        touch(MotionEvent.ACTION_DOWN, fromY, 0);
        // Gives the release a valid point even when moves is 0: the finger then lifts just past
        // the slop.
        int y = fromY + direction * slop;
        for (int i = 1; i <= moves; i++) {
            // Each move lies slop plus a share of the distance from the start, multiplying before
            // dividing so the last move lands on the full distance; with 1000 over 12 moves the
            // shares are 83, 166, up to 1000, and adding the slop lets the list, once past it,
            // scroll by the distance alone.
            y = fromY + direction * (slop + Math.abs(distance) * i / moves);
            touch(MotionEvent.ACTION_MOVE, y, 5000);
        }
        touch(MotionEvent.ACTION_UP, y, 5000);
    }

    private int firstPosition() {
        // Child 0 is the topmost laid-out view, so its adapter position is the first row on
        // screen.
        return list.getChildAdapterPosition(list.getChildAt(0));
    }

    @Test
    public void dragScrollsRecyclingViewsAndSmoothScrollReturnsToTop() {
        RowAdapter adapter = show(new LinearLayoutManager(activity), 50);
        // 500 px of list over 100 px rows gives five children.
        assertEquals(5, list.getChildCount());

        dragBy(1500, 1000, 12);
        // 1000 px of scroll over 100 px rows puts row 10 exactly at the top edge.
        assertEquals(10, firstPosition());
        assertEquals(0, list.getChildAt(0).getTop());
        assertEquals(1000, list.getCurrentScrollPositionY());
        assertEquals("item 10", ((TextView) list.getChildAt(0)).getText().toString());
        // Only five rows show at a time, so a handful of holders suffices when rows scrolled off
        // are recycled; rows 0 to 14 have each been on screen, hence at least 15 binds.
        assertTrue("views are reused: " + adapter.created, adapter.created <= 8);
        assertTrue(adapter.bound >= 15);

        list.smoothScrollToPosition(0);
        // Gives the smooth scroll simulated time to finish, which the idle state below confirms.
        frames(3000);
        assertEquals(0, firstPosition());
        assertEquals(0, list.getChildAt(0).getTop());
        assertEquals(0, list.getCurrentScrollPositionY());
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, list.getScrollState());
    }

    @Test
    public void pullPastTopResistsAndSpringsBackOnRelease() {
        show(new OverscrollLinearLayoutManager(activity), 50);

        touch(MotionEvent.ACTION_DOWN, 100, 0);
        // The finger moves down 50 px per move, 500 px in all, with 5 s gaps so the pull is slow.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, 100 + i * 50, 5000);
        }
        // A pull past the top gives a negative scroll position; negating it gives the pull depth
        // in px.
        int pulled = -list.getCurrentScrollPositionY();
        // 492 is the 500 px of finger travel less the 8 px touch slop at mdpi, so a depth below it
        // shows the list moved less than the finger.
        assertTrue("pulled " + pulled, pulled > 0 && pulled < 492);
        // Row 0 is pushed down by exactly the pull depth.
        assertEquals(pulled, list.getChildAt(0).getTop());
        assertEquals(0, firstPosition());

        touch(MotionEvent.ACTION_UP, 600, 5000);
        // The release starts the spring back, so the list is settling before any frame runs.
        assertEquals(RecyclerView.SCROLL_STATE_SETTLING, list.getScrollState());
        frames(2000);
        assertEquals(0, list.getCurrentScrollPositionY());
        assertEquals(0, list.getChildAt(0).getTop());
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, list.getScrollState());
    }

    @Test
    public void flingPastEndOverscrollsThenSettlesOnLastItem() {
        show(new OverscrollLinearLayoutManager(activity), 20);
        // 20 rows of 100 px less the 500 px list height gives a scroll bottom of 1500.
        assertEquals(1500, list.getScrollBottom());
        // One-element array so the anonymous listener can update it; it keeps the largest offset
        // seen during the fling.
        final int[] furthest = {0};
        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                furthest[0] = Math.max(furthest[0], list.getCurrentScrollPositionY());
            }
        });

        touch(MotionEvent.ACTION_DOWN, 450, 0);
        // Four 100 px upward moves 10 ms apart, about 10 px per ms, so the release flings.
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, 450 - i * 100, 10);
        }
        touch(MotionEvent.ACTION_UP, 50, 10);
        assertEquals(RecyclerView.SCROLL_STATE_SETTLING, list.getScrollState());
        frames(5000);

        // A peak past 1500 shows the fling overscrolled before springing back.
        assertTrue("overscrolled to " + furthest[0], furthest[0] > 1500);
        assertEquals(1500, list.getCurrentScrollPositionY());
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals(19, list.getChildAdapterPosition(last));
        // Settled at the end: row 19's bottom meets the 500 px list bottom.
        assertEquals(500, last.getBottom());
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, list.getScrollState());
    }

    @Test
    public void gridPlacesSpansAndFollowsRemovalAndInsertion() {
        GridLayoutManager grid = new GridLayoutManager(activity, 2);
        // Holder for an adapter made after the lookup that reads it, since the anonymous class can
        // capture only an effectively final variable.
        final RowAdapter[] adapter = new RowAdapter[1];
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Type 0 headers take both spans, other rows one each.
                return adapter[0].getItemViewType(position) == 0 ? 2 : 1;
            }
        });
        adapter[0] = new RowAdapter(9);
        // Renaming row 0 makes it type 0, so it fills a whole line.
        adapter[0].items.set(0, "header");
        list.setLayoutManager(grid);
        list.setAdapter(adapter[0]);
        frames(100);

        // header | 1 2 | 3 4 | 5 6 | 7 8
        assertEquals(9, list.getChildCount());
        // The header is the full 480 px wide; child 2, item 2, sits in the right span at 240;
        // child 3, item 3, starts the second pair row at top 200.
        assertEquals(480, list.getChildAt(0).getWidth());
        assertEquals(240, list.getChildAt(2).getLeft());
        assertEquals(200, list.getChildAt(3).getTop());
        assertEquals(0, list.getChildAt(3).getLeft());

        // Item 2's view, kept to follow the same view through the removal and the insertion.
        View second = list.getChildAt(2);
        int boundBefore = adapter[0].bound;
        adapter[0].items.remove(1);
        adapter[0].notifyItemRemoved(1);
        // The holder's adapter position drops from 2 to 1 as soon as the removal is notified,
        // before any layout.
        assertEquals(1, list.getChildViewHolder(second).getAdapterPosition());
        frames(1000);
        assertEquals(8, list.getChildCount());
        // After the removal item 2 moves to the left span of the first pair row, at left 0 and top
        // 100, in the same view.
        assertEquals(second, list.getChildAt(1));
        assertEquals(0, second.getLeft());
        assertEquals(100, second.getTop());
        // No extra binds: the remaining rows are moved, not rebound.
        assertEquals(boundBefore, adapter[0].bound);

        adapter[0].items.add(1, "header 2");
        adapter[0].notifyItemInserted(1);
        frames(1000);
        View header = list.getChildAt(1);
        assertEquals("header 2", ((TextView) header).getText().toString());
        // The inserted header takes a full line, pushing former item 2 down one row to top 200 and
        // position 2.
        assertEquals(480, header.getWidth());
        assertEquals(200, second.getTop());
        assertEquals(2, list.getChildAdapterPosition(second));
    }
}
