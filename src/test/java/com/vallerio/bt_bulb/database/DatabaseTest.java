package com.vallerio.bt_bulb.database;

import android.os.Looper;

import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.q;
import com.vallerio.bt_bulb.AppTestCase;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Bulb_Table;
import com.vallerio.bt_bulb.database.data.Group;
import com.vallerio.bt_bulb.database.data.GroupBulb;
import com.vallerio.bt_bulb.database.data.GroupBulb_Table;
import com.vallerio.bt_bulb.database.data.Mode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The DBFlow stand-in with the app's models, called as the screens call it. */
public class DatabaseTest extends AppTestCase {

    private static Bulb bulb(String address, String name, int type) {
        Bulb bulb = new Bulb(address);
        bulb.name = name;
        bulb.type = type;
        bulb.f_();
        return bulb;
    }

    private static <T> List<T> query(com.raizlabs.android.dbflow.sql.language.Where<T> where) {
        List<T> rows = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        where.g().a((transaction, result) -> {
            threads.add(Thread.currentThread());
            rows.addAll(result);
        }).b();
        waitUntil(() -> !threads.isEmpty());
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        return rows;
    }

    @Test
    public void savesLoadsQueriesJoinsCountsAndDeletes() {
        Bulb desk = bulb("AA:01", "Desk", 0);
        bulb("AA:02", "Hall", 0);
        bulb("AA:03", "Strip", 1);
        desk.info.isOn = true;
        desk.f_();

        Bulb loaded = new Bulb("AA:01");
        assertTrue(loaded.g());
        loaded.d();
        assertEquals("Desk", loaded.name);
        assertTrue(loaded.info.isOn);
        assertFalse(new Bulb("AA:09").g());

        assertEquals(2, query(q.a().a(Bulb.class).a(Bulb_Table.type.b(0))).size());

        Group group = new Group();
        group.name = "Living room";
        group.f_();
        Group other = new Group();
        other.f_();
        assertTrue(group.id > 0 && other.id > group.id);
        for (String address : new String[]{"AA:01", "AA:03"}) {
            GroupBulb member = new GroupBulb();
            member.setBulb(new Bulb(address));
            member.setGroup(group);
            member.f_();
        }
        GroupBulb elsewhere = new GroupBulb();
        elsewhere.setBulb(desk);
        elsewhere.setGroup(other);
        elsewhere.f_();
        List<Bulb> members = query(q.a(new com.raizlabs.android.dbflow.sql.language.a.a[0]).a(Bulb.class)
                .a(GroupBulb.class, Join.JoinType.INNER)
                .a(Bulb_Table.address.a(GroupBulb_Table.bulbAddress))
                .a(new com.raizlabs.android.dbflow.sql.language.p[]{GroupBulb_Table.groupId.b(group.id)}));
        assertEquals(2, members.size());
        assertTrue(members.contains(desk));

        assertEquals(2, q.b().a(Group.class).i());
        q.a().a(GroupBulb.class).a(GroupBulb_Table.groupId.b(group.id)).k();
        assertEquals(1, q.b().a(GroupBulb.class).i());
        List<Bulb> stored = query(q.a().a(Bulb.class).a(Bulb_Table.remoteId.d()));
        assertTrue(stored.isEmpty());

        Mode mode = new Mode();
        mode.colors.add(new Mode.ModeColor(0x00FF00));
        mode.f_();
        List<Mode> modes = query(q.a().a(Mode.class).a());
        assertEquals(0x00FF00, modes.get(0).colors.get(0).color);

        List<Boolean> deleted = new ArrayList<>();
        desk.h().a(model -> deleted.add(true)).c();
        waitUntil(() -> !deleted.isEmpty());
        assertFalse(new Bulb("AA:01").g());
    }
}
