/*
 * Drives each TV widget under Robolectric as an app would. setUp gives every test a fresh activity
 * whose content is a vertical LinearLayout. show adds a widget to that layout and runs the main
 * looper so layout and posted work finish, and press sends key down and up through the activity.
 * Tests record callbacks as strings in mEvents and compare the list's toString, so the order of
 * entries matters. The helpers text, visible and cursor each turn widget state into one short
 * string for a single assertion.
 */
package com.google.android.pano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.pano.setup.SteppedProgressBar;
import com.google.android.pano.widget.CursorWebView;
import com.google.android.pano.widget.InlineKeyboard$NavLinearLayout;
import com.google.android.pano.widget.Lerper;
import com.google.android.pano.widget.MetadataView;
import com.google.android.pano.widget.PlaybackControlsView;
import com.google.android.pano.widget.ScrollAdapterView;
import com.google.android.pano.widget.ScrollArrayAdapter;
import com.google.android.pano.widget.TrackpadNavigation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * The example of the TV widgets: each test puts one widget on an activity's screen and drives its
 * public calls as a TV app would.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoWidgetsTest {
    private Activity mActivity;
    private LinearLayout mScreen;
    /**
     * Callback log that the tests' listeners share; JUnit makes a new instance for each test, so
     * it starts empty every time.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can hold focus and
        // receive key events.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mScreen = new LinearLayout(mActivity);
        mScreen.setOrientation(LinearLayout.VERTICAL);
        mActivity.setContentView(mScreen);
    }

    /**
     * Adds the view as the last child of the screen and idles, returning the same view so building
     * and showing fit in one expression.
     */
    private <T extends View> T show(T view) {
        mScreen.addView(view);
        idle();
        return view;
    }

    /**
     * Runs the tasks queued on the main looper, so posted work and delivered broadcasts take
     * effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the text, or "-" when the view is not VISIBLE, so one string shows both content and
     * hidden fields; the metadata test expects "-" for the album it never sets.
     */
    private String text(View root, int id) {
        TextView v = root.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "-";
    }

    /**
     * Space-separated resource entry names of the visible views, in the order of ids given, with
     * no trailing space; each id must exist under root or getVisibility is called on null.
     */
    private String visible(View root, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            if (root.findViewById(id).getVisibility() == View.VISIBLE) {
                b.append(mActivity.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        return b.toString().trim();
    }

    /**
     * Each key goes down then up through the activity so it reaches the focused view, and idling
     * between keys lets one key's effects settle before the next.
     */
    private void press(int... keys) {
        for (int key : keys) {
            mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            idle();
        }
    }

    @Test
    public void metadataShownTwiceInARow() {
        // A new metadata view is expected to start INVISIBLE before any metadata is set.
        MetadataView view = show(new MetadataView(mActivity, null));
        assertEquals(View.INVISIBLE, view.getVisibility());
        MetadataView.MetadataHolder song = new MetadataView.MetadataHolder();
        song.title = "Song";
        song.artist = "Band";
        assertTrue(view.setMetadata(song, true));
        idle();
        MetadataView.MetadataHolder same = new MetadataView.MetadataHolder();
        same.title = "Song";
        same.artist = "Band";
        // The second holder has equal content but is a distinct object, so this checks that
        // showing the same song again still returns true and leaves the view visible.
        assertTrue(view.setMetadata(same, true));
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("Song Band -", text(view, R.id.title) + " " + text(view, R.id.artist) + " "
                + text(view, R.id.album));
        // With no art given, the art view is expected to be GONE rather than INVISIBLE.
        assertEquals(View.GONE, view.findViewById(R.id.art).getVisibility());
        // Null metadata returns false and hides the view back to INVISIBLE.
        assertFalse(view.setMetadata(null, true));
        idle();
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void listSelectsAnItem() {
        ScrollAdapterView list = new ScrollAdapterView(mActivity, null);
        list.setAdapter(new ScrollArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1,
                android.R.id.text1, Arrays.asList("Try again", "Network settings")));
        list.setOnItemClickListener((parent, v, position, id) -> mEvents.add("click " + position));
        show(list);
        // The list must hold focus before keys are pressed, since the activity dispatches keys to
        // the focused view.
        list.requestFocus();
        // DPAD_DOWN moves the selection from position 0 to 1, and DPAD_CENTER clicks it, so the
        // listener logs position 1.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Network settings", list.getSelectedItem());
        assertEquals("[click 1]", mEvents.toString());
    }

    @Test
    public void playbackCapabilitiesShownAsButtonsAndSeek() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(com.google.android.gsf.R.attr.allowPlay, "true")
                .addAttribute(com.google.android.gsf.R.attr.allowRewind, "true")
                .addAttribute(com.google.android.gsf.R.attr.allowFastForward, "true").build();
        PlaybackControlsView controls = show(new PlaybackControlsView(mActivity, attrs));
        int[] buttons = {R.id.controller_rw, R.id.controller_prev, R.id.controller_playpause,
                R.id.controller_next, R.id.controller_ffw};
        // The three allow attributes make rewind, play/pause and fast forward the starting
        // buttons, with previous and next hidden.
        assertEquals("controller_rw controller_playpause controller_ffw", visible(controls, buttons));
        // Capabilities set in code replace those from the attributes; with this mask, previous and
        // next are expected to be shown in place of rewind and fast forward.
        controls.setCapabilities(0x1 | 0x4 | 0x80);
        idle();
        assertEquals("controller_prev controller_playpause controller_next", visible(controls, buttons));
        assertFalse(controls.handlesHorizontalGestures());

        // Logs clicks by entry name, active changes, and seeks with their direction and their
        // speed to one decimal, so the final list shows the exact order of callbacks.
        controls.addListener(new PlaybackControlsView.Listener() {
            @Override public void onClick(int id) {
                mEvents.add(mActivity.getResources().getResourceEntryName(id));
            }
            @Override public void onActiveChange(boolean active) {
                mEvents.add("active " + active);
            }
            @Override public void onSeek(int direction, float speed) {
                mEvents.add(String.format("seek %d %.1f", direction, speed));
            }
        });
        // This click happens before any key press or seek, which is why it is the first entry in
        // the expected log.
        controls.findViewById(R.id.controller_next).performClick();
        controls.setCapabilities(0x2 | 0x4 | 0x40);
        idle();
        controls.requestFocus();
        // Starting from play/pause, two right presses are expected to end on fast forward, and two
        // left presses to return to play/pause.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(controls.findViewById(R.id.controller_ffw).isFocused());
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(controls.findViewById(R.id.controller_playpause).isFocused());
        // A negative seek position moves focus to rewind; no idle follows, so the focus change
        // must happen synchronously.
        controls.setSeekPosition(-0.5f);
        assertTrue(controls.findViewById(R.id.controller_rw).isFocused());
        // The expected log records, in order, what the click, the key presses and setSeekPosition
        // produced.
        assertEquals("[controller_next, active true, seek 1 0.2, seek 1 0.4, seek 1 0.2, "
                + "active false, seek 0 0.0]", mEvents.toString());
    }

    /**
     * Down time 0, event time now; the touch navigation source marks the event as coming from a
     * touch pad rather than the screen.
     */
    private static MotionEvent pad(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCH_NAVIGATION);
        return event;
    }

    /**
     * Draws on a fresh canvas and reads back the first circle recorded by Robolectric's legacy
     * canvas shadow, formatted as centre x,y rounded to whole pixels and the paint's ARGB colour
     * in eight hex digits.
     */
    private String cursor(View view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowLegacyCanvas.CirclePaintHistoryEvent c =
                ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnCircle(0);
        return String.format("%.0f,%.0f %08x", c.centerX, c.centerY, c.paint.getColor());
    }

    @Test
    public void cursorFollowsTheTouchPad() throws Exception {
        CursorWebView web = show(new CursorWebView(mActivity));
        web.setRight(640); // the web view's own frame is left to its engine, absent here
        web.setBottom(360);
        // onResume comes before any pad event; after onPause at the end, the same down event is no
        // longer consumed.
        web.onResume();
        assertTrue(web.dispatchGenericMotionEvent(pad(MotionEvent.ACTION_DOWN, 0, 0)));
        // 10 pad units a mm: half of the 50 mm pad, so the cursor goes to the middle
        assertTrue(web.dispatchGenericMotionEvent(pad(MotionEvent.ACTION_MOVE, 250, 250)));
        assertEquals("320,180 ff4caf50", cursor(web));
        // another app's tuning broadcast leaves the cursor as it is
        PackageInfo other = new PackageInfo();
        // Another package is installed so that a context for it can be created and a broadcast
        // sent from it.
        other.packageName = "com.example.other";
        shadowOf(mActivity.getPackageManager()).installPackage(other);
        mActivity.createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent("cursor").putExtra("color", 0xff000000));
        idle();
        assertEquals("320,180 ff4caf50", cursor(web));
        mActivity.sendBroadcast(new Intent("cursor").putExtra("color", 0xff000000)); // may tune
        idle();
        assertEquals("320,180 ff000000", cursor(web));
        // On release the cursor stays at 320,180 but is drawn in a colour different from the one
        // used while touching.
        assertTrue(web.dispatchGenericMotionEvent(pad(MotionEvent.ACTION_UP, 250, 250)));
        assertEquals("320,180 ff9e9e9e", cursor(web));
        // While resumed, the web view consumes both the down and the up of DPAD_CENTER.
        assertTrue(web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        web.onPause();
        assertFalse(web.dispatchGenericMotionEvent(pad(MotionEvent.ACTION_DOWN, 0, 0)));
        idle();
    }

    @Test
    public void keyboardFlingMovesFocusAndCircle() {
        InlineKeyboard$NavLinearLayout keyboard = show(new InlineKeyboard$NavLinearLayout(mActivity));
        LinearLayout keys = keyboard.findViewById(R.id.keys);
        for (String key : new String[] {"a", "b", "c", "d"}) {
            // Only the buttons are focusable, so focus moves between key buttons and skips the
            // spacers.
            keys.addView(new View(mActivity)); // each key is a spacer and its button
            Button button = new Button(mActivity);
            button.setText(key);
            button.setFocusable(true);
            keys.addView(button);
        }
        idle();
        // A right fling with no repeats focuses "a" and shows the circle; with repeats 1 the next
        // right fling moves two keys, from a to c; a left fling with repeats 0 moves one key back
        // to b.
        TrackpadNavigation.FlingEvent fling = new TrackpadNavigation.FlingEvent();
        fling.direction = View.FOCUS_RIGHT;
        assertTrue(keyboard.onNavigationEvent(fling));
        assertEquals("a", ((Button) keys.findFocus()).getText());
        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.circle).getVisibility());
        fling.repeats = 1;
        assertTrue(keyboard.onNavigationEvent(fling));
        assertEquals("c", ((Button) keys.findFocus()).getText());
        fling.direction = View.FOCUS_LEFT;
        fling.repeats = 0;
        assertTrue(keyboard.onNavigationEvent(fling));
        assertEquals("b", ((Button) keys.findFocus()).getText());
        // A plain navigation event that is not a fling is expected to go unhandled.
        assertFalse(keyboard.onNavigationEvent(new TrackpadNavigation.NavigationEvent()));
    }

    @Test
    public void steppedProgressBarMeasuresItsLabels() {
        // The labels come from a platform string array and the active text appearance from a
        // platform style, both resolved through Robolectric's resources.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(com.google.android.gsf.R.attr.labels, "@android:array/emailAddressTypes")
                .addAttribute(com.google.android.gsf.R.attr.textAppearanceActive,
                        "@android:style/TextAppearance.Large").build();
        SteppedProgressBar bar = show(new SteppedProgressBar(mActivity, attrs));
        // Unspecified specs let the bar report its own desired width.
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // four labels: three steps of 100dp between them, and a label's 80dp
        assertEquals(380, bar.getMeasuredWidth());
        // Drawing after measuring checks only that draw completes without throwing.
        bar.draw(new Canvas());
    }

    @Test
    public void lerperApproachesItsTarget() {
        Lerper lerper = new Lerper();
        // With divisor 4, 2.5 is a quarter of the gap from 0 to 10; from 9.8 the test expects
        // exactly 10, so a gap this small lands on the target rather than moving a quarter of 0.2.
        lerper.setDivisor(4);
        assertEquals(2.5f, lerper.getValue(0, 10), 0);
        assertEquals(10f, lerper.getValue(9.8f, 10), 0);
    }
}
