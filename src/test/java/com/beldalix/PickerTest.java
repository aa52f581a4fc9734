/*
 * Robolectric test of the picker, driven through UIManager calls. It creates a picker with tag 7,
 * drags and flings it with synthetic touch events, scrolls it by command and replaces its data,
 * then reads what the picker sends to JavaScript after each settle.
 */
package com.beldalix;

import static org.junit.Assert.*;

import android.view.*;

import com.beldalix.modules.picker.PickerViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private final MainActivity activity = RunApp.start();
    private final List<List<Object>> toJs = RunApp.context(activity).jsCalls;
    private final int scrollToIndex = new PickerViewManager().getCommandsMap().get("scrollToIndex");

    /** What the picker sends to JavaScript once it settles. */
    private String sent() throws Exception {
        int before = toJs.size();
        RunApp.settle(activity, () -> toJs.size() > before);
        // Strips the event prefix for view 7, leaving only the payload, or returns "nothing" when
        // no event arrived.
        return toJs.size() > before ? toJs.get(before).toString().replace("[RCTEventEmitter.receiveEvent, 7, onPickerSelected, ", "") : "nothing";
    }

    /** Drags up by rows (five show) in the given time, holds as long, releases. */
    private String drag(float rows, long millis) throws Exception {
        View view = activity.findViewById(7);
        float y = view.getHeight() / 2f;
        // Five rows fill the view, so one row is a fifth of its height; a positive rows value
        // moves the finger up.
        float to = y - rows * view.getHeight() / 5;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_MOVE, 10, to, 0));
        // The expected results treat a 600 ms drag as one that settles on the nearest row, and a
        // 20 ms drag as a fling that carries several rows further.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 2 * millis, MotionEvent.ACTION_UP, 10, to, 0));
        return sent();
    }

    private void create(List<String> data) throws Throwable {
        RunApp.call(activity, "UIManager.createView", 7, "PickerViewManager", 1, Map.of("data", data, "selectedIndex", 1));
        // Creating the picker with selectedIndex 1 must not send a selection event.
        assertEquals("nothing", sent());
    }

    @Test
    public void pickerSettlesDragsFlingsAndCommandsAndKeepsTheSelectedIndexForNewData() throws Throwable {
        create(List.of("a", "b", "c", "d", "e", "f", "g", "h"));
        // From index 1, 0.6 rows gives offset 1.6, which rounds to 2, "c".
        assertEquals("{index=2, value=c}]", drag(0.6f, 600));
        assertTrue(drag(1, 20).matches("\\{index=[4-7], .*"));
        // A drag far past the start is clamped and ends on the first item.
        assertEquals("{index=0, value=a}]", drag(-30, 20));
        RunApp.call(activity, "UIManager.dispatchViewManagerCommand", 7, scrollToIndex, List.of(3));
        assertEquals("{index=3, value=d}]", sent());
        RunApp.call(activity, "UIManager.createView", 8, "PickerViewManager", 1, Map.of("selectedIndex", 2));
        RunApp.call(activity, "UIManager.updateView", 7, "PickerViewManager", Map.of("data", List.of("x", "y", "z")));
        // A 0.3-row drag is under half a row, so the expected "y" at index 1 means the wheel sat
        // at index 1, the selectedIndex given at creation, after the data changed.
        assertEquals("{index=1, value=y}]", drag(0.3f, 600));
        // Command id 9 is not one the manager knows, and dispatching it throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RunApp.call(activity, "UIManager.dispatchViewManagerCommand", 7, 9, List.of()));
    }
}
