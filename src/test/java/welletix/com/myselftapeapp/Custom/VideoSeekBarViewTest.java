/*
 * Lays out a VideoSeekBarView at 264 by 32 px and drives it two ways: through setProgress and the
 * boundary setters, and through single touch events sent with dispatchTouchEvent. The first test
 * checks how progress is clamped. The second checks that only a press on the thumb starts a drag,
 * that each move is reported with onSeekBarMove, and that the release is reported with
 * onSeekBarDrag. The seekBar helper must measure and lay out the view before any touch, so that x
 * coordinates map to progress.
 */
package welletix.com.myselftapeapp.Custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The playhead bar keeps its thumb between the start and end boundaries, whether set or dragged,
 * and reports drags to its delegate.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSeekBarViewTest {

    /**
     * With the 8 px thumb centred at 4 + 256 * progress, a width of 264 gives 256 px of travel and
     * a 4 px margin on each side.
     */
    private static final int WIDTH = 264;

    @Test
    public void progressIsKeptBetweenTheBoundaries() {
        VideoSeekBarView bar = seekBar();
        bar.setProgress(0.5f);
        assertEquals(0.5f, bar.getProgress(), 0);
        bar.setStartBoundary(0.6f);
        // Raising the start boundary above the current 0.5 pulls the progress up to 0.6.
        assertEquals(0.6f, bar.getProgress(), 0);
        bar.setEndBoundary(0.8f);
        bar.setProgress(0.9f);
        // The value 0.9 is past the 0.8 end boundary, so it is clamped down to 0.8.
        assertEquals(0.8f, bar.getProgress(), 0);
        bar.setEndBoundary(0.7f);
        // Lowering the end boundary below the current progress pulls the progress down with it.
        assertEquals(0.7f, bar.getProgress(), 0);
        bar.setProgress(-1);
        // A negative value clamps to the start boundary, 0.6, not to 0.
        assertEquals(0.6f, bar.getProgress(), 0);
    }

    @Test
    public void dragMovesTheThumbWithinTheBoundariesAndReportsIt() {
        VideoSeekBarView bar = seekBar();
        List<String> reports = new ArrayList<>();
        bar.delegate = new VideoSeekBarView.SeekBarDelegate() {
            @Override
            public void onSeekBarDrag(float progress) {
                reports.add("drag " + progress);
            }

            @Override
            public void onSeekBarMove(float progress) {
                reports.add("move " + progress);
            }
        };
        bar.setStartBoundary(0.25f);
        bar.setEndBoundary(0.75f);
        // The thumb (8 px) is drawn at 4 + 256 * progress.
        assertFalse(touch(bar, MotionEvent.ACTION_DOWN, 200));
        assertTrue(touch(bar, MotionEvent.ACTION_DOWN, 68));
        // Moves past either end are reported clamped: x = 264 gives 0.75 and x = 0 gives 0.25.
        touch(bar, MotionEvent.ACTION_MOVE, WIDTH);
        touch(bar, MotionEvent.ACTION_MOVE, 0);
        // x = 132 is 4 + 256 * 0.5, so it lands exactly on 0.5.
        touch(bar, MotionEvent.ACTION_MOVE, 132);
        // The release reports the final position once, through onSeekBarDrag.
        touch(bar, MotionEvent.ACTION_UP, 132);
        assertEquals(List.of("move 0.75", "move 0.25", "move 0.5", "drag 0.5"), reports);
        assertEquals(0.5f, bar.getProgress(), 0);
        // Moves after the release, and setProgress, report nothing.
        touch(bar, MotionEvent.ACTION_MOVE, 100);
        bar.setProgress(0.3f);
        assertEquals(4, reports.size());
    }

    private static VideoSeekBarView seekBar() {
        VideoSeekBarView bar = new VideoSeekBarView(RuntimeEnvironment.getApplication());
        bar.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(32, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, WIDTH, 32);
        return bar;
    }

    /**
     * y = 16 is the middle of the 32 px height. Each event is recycled after dispatch, and the
     * return value is whether the view handled it.
     */
    private static boolean touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 16, 0);
        boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }
}
