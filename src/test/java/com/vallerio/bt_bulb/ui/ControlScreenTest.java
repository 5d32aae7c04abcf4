/*
 * Exercises VallerioControlActivity with BleBulbStub lamps: connecting one lamp or a group,
 * switching on and off, timeouts and retries, the tabs and their toolbar buttons, and schedules,
 * modes and moods written to the lamps. open builds the screen from a list of bulbs and an
 * optional group name and keeps its controller, which close destroys after each test. Lamp writes
 * are checked through each stub's writes list, and time-based behaviour is driven through an
 * RxJava TestScheduler and the Robolectric main looper.
 */
package com.vallerio.bt_bulb.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.vallerio.bt_bulb.AppTestCase;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Mode;
import com.vallerio.bt_bulb.ui.activities.vallerio.SessionCleaner;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioControlActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioEditModeActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioEditScheduleActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import stubs.BleBulbStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ControlScreenTest extends AppTestCase {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds the most recently opened control screen so close() can destroy it; screens opened by
     * other means are destroyed by their own tests.
     */
    private ActivityController<VallerioControlActivity> controller;

    @Before
    public void ready() {
        bluetoothReady();
    }

    @After
    public void close() {
        // Restores the default RxJava schedulers after timeoutRetriesAndCancel installs its
        // TestScheduler, so later tests run in real time.
        RxJavaHooks.reset();
        if (controller != null) controller.destroy();
    }

    private VallerioControlActivity open(String group, Bulb... bulbs) {
        // The bulbs go in as an ArrayList extra and the group as a String extra; a null group
        // marks a single-lamp screen.
        Intent intent = new Intent(app, VallerioControlActivity.class)
                .putExtra("bulbs", new ArrayList<>(Arrays.asList(bulbs))).putExtra("group", group);
        return open(intent);
    }

    private VallerioControlActivity open(Intent intent) {
        // The intent passes through parcelled before the activity is built and set up.
        controller = Robolectric.buildActivity(VallerioControlActivity.class, parcelled(intent)).setup();
        return controller.get();
    }

    private VallerioControlActivity openConnected(BleBulbStub... lamps) {
        Bulb[] bulbs = new Bulb[lamps.length];
        for (int i = 0; i < lamps.length; i++) {
            bulbs[i] = new Bulb(lamps[i].mac);
            bulbs[i].name = "Lamp " + (i + 1);
        }
        // Only a multi-lamp screen gets a group name ("Kitchen"); each bulb is named Lamp 1, Lamp
        // 2 and so on, in order.
        VallerioControlActivity activity = open(lamps.length > 1 ? "Kitchen" : null, bulbs);
        // Returns only once every bulb reports linked, so callers can send commands straight away.
        waitUntil(() -> Arrays.stream(bulbs).allMatch(AppTestCase::linked));
        return activity;
    }

    private static void tab(Activity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(item);
        waitUntil(() -> true);
    }

    private static Fragment fragment(VallerioControlActivity activity, Class<?> type) {
        // Fragments are found by tag, so this works only if the activity adds each fragment under
        // its class's simple name.
        return activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    private static ListView list(VallerioControlActivity activity, Class<?> type) {
        return fragment(activity, type).getView().findViewById(R.id.list);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void oneLampConnectsAndShowsItsState() {
        BleBulbStub lamp = new BleBulbStub("AA:BB:CC:00:00:01");
        lamp.color = 0x00FF00;
        VallerioControlActivity activity = openConnected(lamp);
        // The connecting dialog is captured before the wait, so its state can be checked after the
        // lamp reports in.
        Dialog connecting = ShadowDialog.getLatestDialog();
        waitUntil(() -> ((SwitchCompat) activity.findViewById(R.id.switch_on_off)).isChecked());
        assertFalse(connecting.isShowing());
        assertEquals("Lamp 1", ((TextView) activity.findViewById(R.id.text_label)).getText().toString());
        assertEquals("On", ((TextView) activity.findViewById(R.id.text_state)).getText().toString());
        // The stub colour 0x00FF00 is shown with full alpha added, giving 0xFF00FF00.
        assertEquals(0xFF00FF00, ((ColorDrawable) activity.findViewById(R.id.view_color).getBackground()).getColor());

        controller.pause().stop();
        // Stopping the screen must record a non-zero last_stop_time in the app_prefs preferences.
        assertTrue(app.getSharedPreferences("app_prefs", 0).getLong("last_stop_time", 0) > 0);
    }

    @Test
    public void aGroupSwitchesEveryLampOnThenOff() {
        BleBulbStub first = new BleBulbStub("AA:BB:CC:00:00:02");
        BleBulbStub second = new BleBulbStub("AA:BB:CC:00:00:03");
        VallerioControlActivity activity = openConnected(first, second);
        assertEquals("Kitchen", ((TextView) activity.findViewById(R.id.text_label)).getText().toString());
        // One switch click in a group sends exactly one write to each lamp.
        click(activity, R.id.switch_on_off);
        waitUntil(() -> first.writes.size() == 1 && second.writes.size() == 1);
        assertTrue(activity.getBulbs().get(0).info.isOn && activity.getBulbs().get(1).info.isOn);
        click(activity, R.id.switch_on_off);
        waitUntil(() -> first.writes.size() == 2 && second.writes.size() == 2);
        assertFalse(activity.getBulbs().get(0).info.isOn || activity.getBulbs().get(1).info.isOn);
    }

    @Test
    public void theSwitchOpenedFromTheListSendsOnThenOff() {
        BleBulbStub lamp = new BleBulbStub("AA:BB:CC:00:00:09");
        ActivityController<VallerioMainActivity> main = Robolectric.buildActivity(VallerioMainActivity.class).setup();
        scanning();
        lamp.advertise();
        Bulb listed = new Bulb(lamp.mac);
        waitUntil(() -> linked(listed));
        View row = ((RecyclerView) main.get().findViewById(R.id.bulbs_recyclerview)).getChildAt(0);
        // The row's power button sends the first write; the control screen opened afterwards must
        // show the state that write left.
        row.findViewById(R.id.btn_power).performClick();
        waitUntil(() -> lamp.writes.size() == 1);
        row.performClick();
        VallerioControlActivity activity = open(shadowOf(main.get()).getNextStartedActivity());
        assertFalse(activity.getBulbs().get(0).info.isOn);
        click(activity, R.id.switch_on_off);
        waitUntil(() -> lamp.writes.size() == 2);
        assertTrue(activity.getBulbs().get(0).info.isOn);
        click(activity, R.id.switch_on_off);
        waitUntil(() -> lamp.writes.size() == 3);
        assertFalse(activity.getBulbs().get(0).info.isOn);
        main.pause().stop().destroy();
    }

    @Test
    public void anInvalidListClosesTheScreen() {
        // A group with no bulbs closes at once with a toast naming the group; a list with a null
        // entry is also rejected.
        assertTrue(open("Hall").isFinishing());
        assertEquals(app.getString(R.string.bulbs_invalid_group, "Hall"), ShadowToast.getTextOfLatestToast());
        controller = null;
        assertTrue(open("Hall", new Bulb("AA:01"), null).isFinishing());
    }

    @Test
    public void timeoutRetriesAndCancel() {
        TestScheduler clock = new TestScheduler();
        // Every computation-scheduler task runs on the test clock, so the 15-second connection
        // timeout fires only when the clock is advanced.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        BleBulbStub silent = new BleBulbStub("AA:BB:CC:00:00:04");
        silent.behaviour = BleBulbStub.Behaviour.SILENT;
        VallerioControlActivity waiting = open(null, new Bulb(silent.mac));
        // The silent lamp takes one attempt and never answers, so only the advanced clock can end
        // the wait.
        waitUntil(() -> silent.attempts == 1);
        clock.advanceTimeBy(15, TimeUnit.SECONDS);
        waitUntil(waiting::isFinishing);
        assertEquals(app.getString(R.string.error_ble_connection_timeout), ShadowToast.getTextOfLatestToast());
        controller.destroy();

        BleBulbStub failing = new BleBulbStub("AA:BB:CC:00:00:05");
        failing.behaviour = BleBulbStub.Behaviour.FAIL;
        VallerioControlActivity retrying = open(null, new Bulb(failing.mac));
        // Each pass checks the one-second spacing of retries: after 999 ms no new attempt has
        // started, and the final 1 ms triggers the next one.
        for (int attempt = 1; attempt < 5; attempt++) {
            int done = attempt;
            waitUntil(() -> failing.attempts == done && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
            assertEquals(done, failing.attempts);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        waitUntil(retrying::isFinishing);
        // After the screen gives up, two more seconds bring no sixth attempt, and the screen
        // leaves no connections registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5, failing.attempts);
        assertEquals(0, SessionCleaner.getConnectionCount());
        controller.destroy();

        // Reuses the silent lamp so the connecting dialog stays up; cancelling it must close the
        // screen.
        VallerioControlActivity cancelled = open(null, new Bulb(silent.mac));
        ShadowDialog.getLatestDialog().cancel();
        waitUntil(cancelled::isFinishing);
        controller.destroy();

        BleBulbStub first = new BleBulbStub("AA:BB:CC:00:00:0A");
        BleBulbStub second = new BleBulbStub("AA:BB:CC:00:00:0B");
        first.behaviour = second.behaviour = BleBulbStub.Behaviour.FAIL;
        open("Kitchen", new Bulb(first.mac), new Bulb(second.mac));
        waitUntil(() -> first.attempts == 1 && second.attempts == 1);
        // Both lamps of a group fail on the first try and must each be retried once, driven by
        // idling the main looper in 100 ms steps.
        settle(300);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return first.attempts == 2 && second.attempts == 2;
        });
    }

    @Test
    public void tabsShowTheirFragmentsAndControls() {
        // Recording permission is granted up front so the microphone mode can start without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VallerioControlActivity activity = openConnected(new BleBulbStub("AA:BB:CC:00:00:06"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.switch_on_off));
        assertEquals(View.GONE, visibility(activity, R.id.btn_toolbar_add));
        tab(activity, R.id.action_schedule);
        assertTrue(fragment(activity, com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioSchedulesFragment.class).isVisible());
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_toolbar_add));
        assertEquals(View.GONE, visibility(activity, R.id.switch_on_off));
        tab(activity, R.id.action_effects);
        assertTrue(fragment(activity, com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioMoodsFragment.class).isVisible());
        assertEquals(View.GONE, visibility(activity, R.id.btn_toolbar_add));
        click(activity, R.id.btn_functions);
        assertTrue(fragment(activity, com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioModesFragment.class).isVisible());
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_toolbar_add));
        tab(activity, R.id.action_music);
        assertTrue(fragment(activity, com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioPlaylistFragment.class).isVisible());
        // Back on a tab other than the first must not close the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        click(activity, R.id.btn_toolbar_add);
        // The add button on the music tab starts a picker for result; the content URI returned
        // becomes one playlist entry.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/audio/song.mp3")));
        ListView playlist = list(activity, com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioPlaylistFragment.class);
        waitUntil(() -> playlist.getCount() == 1);
        ((com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioPlaylistFragment)
                fragment(activity, com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioPlaylistFragment.class)).reload();
        waitUntil(() -> true);
        // After a reload the entry shows the last path segment of the picked URI.
        assertEquals("song.mp3", playlist.getItemAtPosition(0));

        click(activity, R.id.btn_microphone);
        assertEquals(View.GONE, visibility(activity, R.id.btn_toolbar_add));
        ImageView level = activity.findViewById(R.id.image_level);
        Bitmap bars = ((BitmapDrawable) level.getDrawable()).getBitmap();
        // The microphone drives the level bitmap, so a coloured pixel at (0, 255) shows drawing
        // has started.
        waitUntil(() -> bars.getPixel(0, 255) != 0);
        tab(activity, R.id.action_color);
        Bitmap stopped = bars.copy(Bitmap.Config.ARGB_8888, false);
        waitUntil(() -> true);
        // A copy taken just after switching to the colour tab still matches the bitmap later,
        // showing the drawing stopped when the tab changed.
        assertTrue(stopped.sameAs(bars));
        assertEquals(View.VISIBLE, visibility(activity, R.id.switch_on_off));
    }

    @Test
    public void schedulesAreEditedAndWrittenToTheLamps() {
        BleBulbStub lamp = new BleBulbStub("AA:BB:CC:00:00:07");
        VallerioControlActivity activity = openConnected(lamp);
        tab(activity, R.id.action_schedule);
        // Opening the schedule tab causes a write starting with 0x22; the save below must cause a
        // second one.
        waitUntil(() -> lamp.writes.stream().anyMatch(w -> w[0] == 0x22));
        click(activity, R.id.btn_toolbar_add);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // Adding a new timer passes position -1; the default 0 in the lookup makes a missing extra
        // fail the check.
        assertEquals(-1, edit.getIntExtra("timer position", 0));
        VallerioEditScheduleActivity editor = Robolectric.buildActivity(VallerioEditScheduleActivity.class, edit).setup().get();
        TimePicker time = editor.findViewById(R.id.time_picker);
        time.setHour(7);
        time.setMinute(30);
        click(editor, R.id.btn_save);
        ListView timers = list(activity, com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioSchedulesFragment.class);
        waitUntil(() -> timers.getCount() == 1 && lamp.writes.stream().filter(w -> w[0] == 0x22).count() == 2);
        assertTrue(editor.isFinishing());
        // The 88-byte write has the same layout as the Wi-Fi timers frame in BulbCommanderTest,
        // with the first slot's hour at index 5 and minute at index 6.
        assertTrue(lamp.writes.stream().anyMatch(w -> w.length == 88 && w[5] == 7 && w[6] == 30));
        assertTrue(((String) timers.getItemAtPosition(0)).startsWith("07:30 On"));
    }

    @Test
    public void modesAndMoodsAreSentToTheLamps() {
        BleBulbStub lamp = new BleBulbStub("AA:BB:CC:00:00:08");
        VallerioControlActivity activity = openConnected(lamp);
        tab(activity, R.id.action_effects);
        click(activity, R.id.btn_functions);
        click(activity, R.id.btn_toolbar_add);
        VallerioEditModeActivity editor = Robolectric.buildActivity(VallerioEditModeActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        android.view.ViewGroup swatches = editor.findViewById(R.id.layout_swatches);
        // Swatches must be laid out, non-zero and of equal width, before one is clicked.
        assertTrue(swatches.getChildAt(5).getWidth() > 0 && swatches.getChildAt(5).getWidth() == swatches.getChildAt(0).getWidth());
        swatches.getChildAt(2).performClick();
        click(editor, R.id.btn_save);
        ListView modes = list(activity, com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioModesFragment.class);
        waitUntil(() -> modes.getCount() == 1);
        int before = lamp.writes.size();
        modes.performItemClick(null, 0, 0);
        waitUntil(() -> lamp.writes.size() > before);
        // -1 and -16 are 0xFF and 0xF0 as signed bytes, and the final 0x74 is the low byte of the
        // payload sum 0x374.
        assertTrue(Arrays.equals(new byte[]{0x51, 0, 0, (byte) 0xFF, 0, 16, 0x25, -1, -16, 0x74}, lamp.lastWrite()));

        Mode saved = new Mode();
        saved.name = "Saved elsewhere";
        // A mode saved through f_ outside the screen appears in the modes list only after the
        // moods action, which brings the count to 2.
        saved.f_();
        click(activity, R.id.btn_moods);
        int sent = lamp.writes.size();
        list(activity, com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioMoodsFragment.class).performItemClick(null, 0, 0);
        waitUntil(() -> modes.getCount() == 2 && lamp.writes.size() > sent);
        assertEquals(0x51, lamp.lastWrite()[0]);
        // Only the leading byte, the byte at index 14 and a non-zero index 1 are checked, not the
        // whole frame.
        assertEquals(0x25, lamp.lastWrite()[14]);
        assertNotEquals(0, lamp.lastWrite()[1]);
    }
}
