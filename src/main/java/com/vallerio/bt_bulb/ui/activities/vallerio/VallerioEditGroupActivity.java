/*
 * Edits an existing light group, or creates one when the intent's "group" extra is absent. On each
 * resume, bulbs of the group's type are loaded first and then the bulbs linked to the group, and
 * the fragment is refreshed after each step. The fragment listener writes name and membership
 * edits straight into the shared group object. Saving passes sendGroupUpdate as the callback of
 * the group.h() chain. That method sends the bulb list to the server when the user is logged in,
 * then on success or failure alike writes GroupBulb rows, posts GroupChangedRxEvent and closes.
 * Deleting waits for a confirmation dialog.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Bulb_Table;
import com.vallerio.bt_bulb.database.data.Group;
import com.vallerio.bt_bulb.database.data.GroupBulb;
import com.vallerio.bt_bulb.database.data.GroupBulb_Table;
import com.vallerio.bt_bulb.events.rx_bus.GroupChangedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.GroupDeletedRxEvent;
import com.vallerio.bt_bulb.ui.dialogs.vallerio.VallerioInfoDialog;
import com.vallerio.bt_bulb.ui.fragments.vallerio.main.edit_group.VallerioEditGroupFragment;
import com.vallerio.bt_bulb.utils.AppPrefs;
import com.vallerio.bt_bulb.utils.NetworkUtils;
import com.vallerio.bt_bulb.web.ControllerApi;
import com.vallerio.bt_bulb.web.ControllerClient;
import com.vallerio.bt_bulb.web.model.GroupBulbsRequest;
import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.q;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that is represents activity for a group settings. It's possible
 * to make changes in group and save changes or delete group.
 */
public class VallerioEditGroupActivity extends BaseActivity {

    public static final String TAG = "VallerioEditGroupActivity";

    private ControllerApi groupService = ControllerClient.getApi();

    /**
     * Holds the candidate bulbs of the group's type. The list is cleared and refilled in place on
     * each load and is handed to the fragment together with group.bulbs.
     */
    private List<Bulb> bulbs = new ArrayList<>();
    /**
     * The listener, the loaders and the save and delete paths all share this object. It is set in
     * onCreate before anything else reads it.
     */
    private Group group;

    private WeakReference<VallerioEditGroupFragment.Listener> fragmentCallbackRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the callbacks and the loads, since they all dereference group.
        loadGroupFromIntent();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_edit_group_vallerio);
        ButterKnife.bind(this);
        initCallbacks();
        addFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume, not just once, means the bulb lists are read again each time
        // the screen returns to the front.
        loadGroupBulbs();
    }

    @Override
    protected void onDestroy() {
        releaseCallbacks();
        super.onDestroy();
    }

    @OnClick
    protected void onBackClicked() {
        finish();
    }

    /**
     * The binding class attaches this handler to btn_save_group.
     */
    @OnClick
    protected void onSaveGroupClicked() {
        // A null group or an empty name stops the save. A name of only spaces passes, because
        // TextUtils.isEmpty checks length only.
        if (!isGroupValid()) {
            showMessage(R.string.edit_group_error_wrong_name);
            return;
        }

        saveGroup();
    }

    @OnClick
    protected void onDeleteGroupClicked() {
        // Deletion is never started directly; it waits for the Yes button of the confirmation
        // dialog.
        confirmDeleteGroup(group);
    }

    @Override
    protected void initialize() {
    }

    private void addFragment() {
        showFragment(R.id.container,
                createFragment(),
                fragmentCallbackRef.get(),
                VallerioEditGroupFragment.class.getCanonicalName(),
                VallerioEditGroupFragment.class.getSimpleName(),
                null);
    }

    private VallerioEditGroupFragment createFragment() {
        return obtainFragment(VallerioEditGroupFragment.class);
    }

    private void loadGroupFromIntent() {
        Serializable serializable = getIntent().getSerializableExtra("group");
        if (serializable == null) {
            createNewGroup();
        } else {
            // The extra must be a Group; any other Serializable under "group" throws
            // ClassCastException here.
            group = (Group) serializable;
        }
    }

    private void createNewGroup() {
        group = new Group();
        group.name = generateDefaultName();
        // loadGroupBulbs reads group.type, so a new group starts with type 0.
        group.type = 0;
    }

    private String generateDefaultName() {
        // The parentheses force numeric addition. With countGroups() returning 3, the name ends in
        // 4; without the parentheses, 3 and 1 would be appended as "31".
        return getString(R.string.edit_group_default_name)
                + (countGroups() + 1L);
    }

    private void updateFragment() {
        // When no fragment is returned there is nothing to update, and the call does nothing.
        VallerioEditGroupFragment fragment = createFragment();
        if (fragment == null) return;

        fragment.setName(group.name);
        // The fragment receives both the full candidate list and the group's current members.
        // Until the second load completes, the members are still those held by the group object.
        fragment.setBulbs(bulbs, group.bulbs);
    }

    private void refreshFragment() {
        VallerioEditGroupFragment fragment = createFragment();
        if (fragment == null) return;

        fragment.refresh();
    }

    private long countGroups() {
        return q.b()
                .a(Group.class)
                .i();
    }

    private void loadGroupBulbs() {
        q.a()
                .a(Bulb.class)
                .a(Bulb_Table.type.b(group.type))
                .g()
                .a((transaction, typeBulbs) -> {
                    // The list is cleared and refilled rather than replaced, so the object already
                    // handed to the fragment stays the same.
                    this.bulbs.clear();
                    this.bulbs.addAll(typeBulbs);
                    // The fragment is updated here, so candidates appear even before group
                    // membership is known.
                    updateFragment();

                    // Bulbs that already belong to this group
                    q.a()
                            .a(Bulb.class)
                            .a(GroupBulb.class, Join.JoinType.INNER)
                            .a(Bulb_Table.address.a(GroupBulb_Table.bulbAddress))
                            .a(GroupBulb_Table.groupId.b(group.id))
                            .g()
                            .a((groupTransaction, groupBulbs) -> {
                                // group.bulbs is replaced by a new list object here, and the
                                // listener's onBulbsChanged later changes that list in place.
                                group.bulbs = groupBulbs;
                                updateFragment();
                            })
                            .b();
                }).b();
    }

    private boolean isGroupValid() {
        if (group == null) {
            return false;
        }

        return !TextUtils.isEmpty(group.name);
    }

    private void saveGroup() {
        showProgress();
        // The progress indicator is shown here and hidden in persistGroup, which sendGroupUpdate
        // reaches on every branch.
        group.h().a(model -> sendGroupUpdate()).f_();
    }

    private void sendGroupUpdate() {
        List<Bulb> groupBulbs = group.bulbs;

        // Users who are not logged in skip the server call, and only the local steps run.
        if (AppPrefs.Injector.isLoggedIn(this)) {
            // Both server success and server failure lead to persistGroup, so local membership is
            // written even when the request fails.
            groupService.updateGroupBulbs(new GroupBulbsRequest(group, groupBulbs))
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> persistGroup(),
                            e -> persistGroup()
                    );
        } else {
            persistGroup();
        }
    }

    private void persistGroup() {
        List<Bulb> groupBulbs = group.bulbs;

        q.a().a(GroupBulb.class)
                .a(GroupBulb_Table.groupId.b(group.id))
                .k();

        // One GroupBulb is built per bulb in group.bulbs and is linked to both the bulb and the
        // group.
        for (Bulb bulb : groupBulbs) {
            GroupBulb groupBulb = new GroupBulb();
            groupBulb.setBulb(bulb);
            groupBulb.setGroup(group);

            // An SQLiteException from one row is swallowed, so the remaining bulbs are still
            // processed and the screen still closes.
            try {
                groupBulb.f_();
            } catch (SQLiteException ignored) {}
        }

        hideProgress();
        // Other screens get the changed group through the bus before this one finishes.
        rxBus.post(new GroupChangedRxEvent(group));
        refreshFragment();

        finish();
    }

    private void deleteGroup(Group group) {
        // The server is contacted only when the group has a non-empty remoteId and the device is
        // online; otherwise removeGroupFromDb is called straight away.
        if (!TextUtils.isEmpty(group.remoteId)
                && NetworkUtils.isOnline(this)) {

            // As with saving, both outcomes go on to removeGroupFromDb, so the local step runs
            // even when the server call fails.
            groupService.deleteGroup(group.remoteId)
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .doOnError(
                            e -> hideProgress()
                    )
                    .subscribe(
                            response -> removeGroupFromDb(),
                            e -> removeGroupFromDb()
                    );
        } else {
            removeGroupFromDb();
        }
    }

    private void removeGroupFromDb() {
        group.h()
                .a(model -> {
                    // The deleted group itself is posted on the bus, so subscribers can still read
                    // its fields.
                    rxBus.post(new GroupDeletedRxEvent(group));
                    refreshFragment();
                    hideProgress();
                    finish();
                })
                .c();
    }

    /**
     * The Yes handler deletes the group and then dismisses the dialog; No only dismisses it.
     */
    private void confirmDeleteGroup(Group group) {
        new VallerioInfoDialog.Builder(this)
                .setInfo(R.string.groups_remove_dialog_info)
                .setYesText(R.string.groups_remove_dialog_yes)
                .setOnYesClickListener(dialog -> {
                    deleteGroup(group);
                    dialog.dismiss();
                })
                .setNoText(R.string.groups_remove_dialog_no)
                .setOnNoClickListener(dialog -> dialog.dismiss())
                .build()
                .show();
    }

    private void initCallbacks() {
        createCallback();
    }

    private void createCallback() {
        fragmentCallbackRef = new WeakReference<>(new VallerioEditGroupFragment.Listener() {
            @Override
            public void onNameChanged(String name) {
                // A name edit changes only the in-memory group. Nothing is stored until the save
                // button is pressed.
                group.name = name;
            }

            @Override
            public void onBulbsChanged(List<Bulb> groupBulbs) {
                // Clearing before addAll makes group.bulbs hold exactly the fragment's selection,
                // in the fragment's order.
                group.bulbs.clear();
                group.bulbs.addAll(groupBulbs);
            }
        });
    }

    private void releaseCallbacks() {
        clearCallback();
    }

    private void clearCallback() {
        if (fragmentCallbackRef != null) {
            fragmentCallbackRef.clear();
        }
    }
}
