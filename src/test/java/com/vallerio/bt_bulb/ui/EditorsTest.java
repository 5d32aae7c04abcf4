/*
 * Robolectric tests for the lamp and group editor screens, driven through their views against the
 * fake server that AppTestCase provides. Before each test, listen subscribes to four RxBus event
 * types and appends every matching event to events, so assertions can check the first and the
 * newest event a screen posted. The lamp test covers the title, renaming by typing, deleting, and
 * opening with no bulb extra. The group tests cover name checks, member selection, rewriting the
 * members of a stored group, and the confirm dialog on delete.
 */
package com.vallerio.bt_bulb.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.raizlabs.android.dbflow.sql.language.q;
import com.vallerio.bt_bulb.AppTestCase;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Group;
import com.vallerio.bt_bulb.database.data.GroupBulb;
import com.vallerio.bt_bulb.events.rx_bus.BulbChangedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.BulbDeletedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.GroupChangedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.GroupDeletedRxEvent;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioEditGroupActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioEditLampActivity;
import com.vallerio.bt_bulb.utils.AppPrefs;
import com.vallerio.bt_bulb.utils.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EditorsTest extends AppTestCase {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order and never cleared during a test, so index 0 is the first watched
     * event posted and the last index is the newest.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Holds one subscription per watched type, so stop can release all of them in one call after
     * each test.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Before
    public void listen() {
        // Only these four event types are collected; other RxBus traffic never reaches events.
        for (Class<?> type : new Class<?>[]{BulbChangedRxEvent.class, BulbDeletedRxEvent.class, GroupChangedRxEvent.class, GroupDeletedRxEvent.class}) {
            subscriptions.add(RxBus.observe(type).subscribe(events::add));
        }
    }

    @After
    public void stop() {
        // Releasing here keeps later posts from reaching the list of a finished test instance.
        subscriptions.unsubscribe();
    }

    /**
     * Builds a Bulb with the given address, name and remote id, calls f_ on it, and returns the
     * same object so the caller can keep editing it.
     */
    private static Bulb saved(String address, String name, String remoteId) {
        Bulb bulb = new Bulb(address);
        bulb.name = name;
        bulb.remoteId = remoteId;
        bulb.f_();
        return bulb;
    }

    /**
     * Passes the bulb under the "bulb" extra and runs the editor through setup, so its views are
     * filled before the test reads them.
     */
    private VallerioEditLampActivity editLamp(Bulb bulb) {
        return Robolectric.buildActivity(VallerioEditLampActivity.class,
                parcelled(new Intent(app, VallerioEditLampActivity.class).putExtra("bulb", bulb))).setup().get();
    }

    /**
     * Reads the current text of any TextView, EditText included; the cast fails if the id names
     * some other kind of view.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editLampRenamesSyncsAndDeletes() {
        Bulb bulb = saved("AA:00:00:00:00:01", "Desk", null);
        // Model and version are set after f_, on the same object that goes into the intent, so the
        // screen gets them from the extra.
        bulb.model = "M1";
        bulb.version = "2.1";
        VallerioEditLampActivity activity = editLamp(bulb);
        // With a model set, the title joins model and address with " / ". The second lamp below
        // has no model, and its title is the bare address.
        assertEquals("M1 / AA:00:00:00:00:01", text(activity, R.id.text_title));
        assertEquals("Desk", text(activity, R.id.edit_name));
        assertTrue(text(activity, R.id.text_version).contains("2.1"));

        // Typing is the only action taken: no save button is pressed before the server and a fresh
        // stored copy show the new name.
        type(activity, R.id.edit_name, "Reading");
        waitUntil(() -> server.bulbs.containsKey(bulb.address));
        assertEquals("Reading", server.bulbs.get(bulb.address).get("name").getAsString());
        Bulb stored = new Bulb(bulb.address);
        stored.d();
        assertEquals("Reading", stored.name);
        // The rename is the first watched event in this test, so it sits at index 0.
        assertTrue(events.get(0) instanceof BulbChangedRxEvent);

        // Delete finishes the editor, and the newest event must then be the delete rather than the
        // earlier change.
        click(activity, R.id.btn_delete);
        waitUntil(activity::isFinishing);
        assertFalse(stored.g());
        assertTrue(events.get(events.size() - 1) instanceof BulbDeletedRxEvent);

        Bulb plain = saved("AA:00:00:00:00:02", "Hall", "r-1");
        VallerioEditLampActivity other = editLamp(plain);
        assertEquals(plain.address, text(other, R.id.text_title));
        assertTrue(text(other, R.id.text_remote_id).contains("r-1"));
        // Built with no intent extras and only created, the editor is already finishing.
        assertTrue(Robolectric.buildActivity(VallerioEditLampActivity.class).create().get().isFinishing());
    }

    private static ListView bulbList(VallerioEditGroupActivity activity) {
        return activity.findViewById(R.id.list_bulbs);
    }

    /**
     * Simulates a tap on the row at position. Each call flips that row's checked state, which the
     * existing-group test relies on when it unchecks a member.
     */
    private static void check(ListView list, int position) {
        list.performItemClick(null, position, 0);
    }

    /**
     * Collects the GroupBulb rows handed to the callback and blocks in waitUntil until the
     * callback has run, because the result arrives asynchronously. done is a list so the lambda
     * can change it.
     */
    private static List<GroupBulb> listMembers() {
        List<GroupBulb> rows = new ArrayList<>();
        List<Boolean> done = new ArrayList<>();
        q.a().a(GroupBulb.class).a().g().a((t, result) -> {
            rows.addAll(result);
            done.add(true);
        }).b();
        waitUntil(() -> !done.isEmpty());
        return rows;
    }

    @Test
    public void newGroupIsNamedStoredAndSent() {
        saved("AA:01", "One", null);
        saved("AA:02", "Two", null);
        // One group already exists, so the new-group screen suggests the name Group 2.
        new Group().f_();
        // A token the fake server knows is stored before launch, so the screen starts with a
        // signed-in session.
        server.sessions.put("tok", "ann@example.com");
        AppPrefs.Injector.saveToken(app, "tok");
        VallerioEditGroupActivity activity = Robolectric.buildActivity(VallerioEditGroupActivity.class).setup().get();
        // The bulb list fills after setup returns, so the test waits until both lamps are listed.
        waitUntil(() -> bulbList(activity).getCount() == 2);
        assertEquals("Group 2", text(activity, R.id.edit_name));

        // An empty name is refused with a toast, and the screen stays open for the next attempt.
        type(activity, R.id.edit_name, "");
        click(activity, R.id.btn_save_group);
        assertEquals(app.getString(R.string.edit_group_error_wrong_name), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.edit_name, "Kitchen");
        // Checking positions 0 and 1 selects both lamps, so the sent bulbs array and the stored
        // member rows each count two.
        check(bulbList(activity), 0);
        check(bulbList(activity), 1);
        click(activity, R.id.btn_save_group);
        waitUntil(activity::isFinishing);
        assertEquals(2, server.last("PUT", "/groupBulbs").json.getAsJsonObject().getAsJsonArray("bulbs").size());
        assertEquals(2, listMembers().size());
        assertTrue(events.get(0) instanceof GroupChangedRxEvent);
        // The change event carries the group under the name it was saved with.
        assertEquals("Kitchen", ((GroupChangedRxEvent) events.get(0)).group.name);
    }

    @Test
    public void existingGroupRewritesMembersAndDeletes() {
        // Only the first lamp is a member, so the list should open with row 0 checked and row 1
        // unchecked.
        Bulb one = saved("AA:01", "One", null);
        saved("AA:02", "Two", null);
        Group group = new Group();
        group.name = "Hall";
        group.remoteId = "g-7";
        group.f_();
        GroupBulb member = new GroupBulb();
        member.setBulb(one);
        member.setGroup(group);
        member.f_();
        // The fake server already holds a group under the same remote id as the stored one.
        server.groups.put("g-7", new com.google.gson.JsonObject());
        Intent intent = new Intent(app, VallerioEditGroupActivity.class).putExtra("group", group);

        VallerioEditGroupActivity activity = Robolectric.buildActivity(VallerioEditGroupActivity.class, parcelled(intent)).setup().get();
        // The checked state can appear after the rows do, so the wait covers both conditions.
        waitUntil(() -> bulbList(activity).getCount() == 2 && bulbList(activity).isItemChecked(0));
        assertFalse(bulbList(activity).isItemChecked(1));
        // Tapping both rows flips them: row 0 becomes unchecked and row 1 checked. Saving
        // therefore leaves exactly one member row, the second lamp.
        check(bulbList(activity), 0);
        check(bulbList(activity), 1);
        click(activity, R.id.btn_save_group);
        waitUntil(activity::isFinishing);
        List<GroupBulb> rows = listMembers();
        assertEquals(1, rows.size());
        assertEquals("AA:02", rows.get(0).bulbAddress);

        // A fresh editor on the same intent is opened to test deletion.
        VallerioEditGroupActivity deleting = Robolectric.buildActivity(VallerioEditGroupActivity.class, parcelled(intent)).setup().get();
        // The first delete is answered with the negative button, and the value read stays 1. Only
        // the positive answer on the second try sends DELETE with the remote id, brings the value
        // to 0, and posts the delete event last.
        click(deleting, R.id.btn_delete_group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, q.b().a(Group.class).i());
        click(deleting, R.id.btn_delete_group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(deleting::isFinishing);
        assertEquals("g-7", server.last("DELETE", "/groups").query.get("id"));
        assertEquals(0, q.b().a(Group.class).i());
        assertTrue(events.get(events.size() - 1) instanceof GroupDeletedRxEvent);
    }
}
