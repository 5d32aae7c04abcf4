/*
 * Edits a single bulb passed in the intent's "bulb" extra. The fragment is filled from that bulb
 * on every resume, and its listener reports name changes and delete requests. A name change is
 * written to the bulb and handed to the bulb's h() chain. The callback posts BulbChangedRxEvent
 * and, when online, sends bulbs to the server through syncBulbs, ignoring both outcomes. A delete
 * passes a callback to the same chain that posts BulbDeletedRxEvent and closes the screen, unless
 * isStopped, set by onStart and onStop, shows the activity stopped.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.annimon.stream.Stream;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Bulb_Table;
import com.vallerio.bt_bulb.events.rx_bus.BulbChangedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.BulbDeletedRxEvent;
import com.vallerio.bt_bulb.ui.fragments.vallerio.main.eidt_lamp.VallerioEditLampFragment;
import com.vallerio.bt_bulb.utils.NetworkUtils;
import com.vallerio.bt_bulb.web.ControllerApi;
import com.vallerio.bt_bulb.web.ControllerClient;
import com.vallerio.bt_bulb.web.model.RemoteBulb;
import com.raizlabs.android.dbflow.sql.language.q;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A class that is represents activity for a lamp editing. A user can
 * see lamp info here and change general lamp settings, such as name.
 * A user can delete the lamp here too.
 */
public class VallerioEditLampActivity extends BaseActivity {

    public static final String TAG = "VallerioEditLampActivity";

    private ControllerApi bulbService = ControllerClient.getApi();

    private ExecutorService executor;

    private Bulb bulb;
    /**
     * This is true between onStop and the next onStart. The delete callback reads it to skip
     * posting and finishing for a stopped screen.
     */
    private boolean isStopped = false;

    private WeakReference<VallerioEditLampFragment.Listener> fragmentCallbackRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "bulb" extra, the screen is asked to close.
        if (!loadBulbFromIntent()) finish();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_edit_lamp_vallerio);
        ButterKnife.bind(this);
        executor = Executors.newSingleThreadExecutor();
        initCallbacks();
        addFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Filling the fragment on resume refreshes it each time the screen returns to the front,
        // not only after creation.
        updateFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        isStopped = true;
        super.onStop();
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

    @Override
    protected void initialize() {
    }

    private void updateFragment() {
        VallerioEditLampFragment fragment = createFragment();
        if (fragment == null) return;

        // The title is the address alone when model is null or empty. Otherwise, for example,
        // model "A19" and address "AA:BB" give "A19 / AA:BB".
        if (TextUtils.isEmpty(bulb.model)) {
            fragment.setTitle(bulb.address);
        } else {
            fragment.setTitle(bulb.model + " / " + bulb.address);
        }
        fragment.setName(bulb.name);
        fragment.setVersion(bulb.version);
        fragment.setRemoteId(bulb.remoteId);
    }

    private void addFragment() {
        showFragment(R.id.container,
                createFragment(),
                fragmentCallbackRef.get(),
                VallerioEditLampFragment.class.getCanonicalName(),
                VallerioEditLampFragment.class.getSimpleName(),
                null);
    }

    private VallerioEditLampFragment createFragment() {
        return obtainFragment(VallerioEditLampFragment.class);
    }

    private boolean loadBulbFromIntent() {
        Serializable serializable = getIntent().getSerializableExtra("bulb");
        if (serializable == null) return false;

        // The extra must be a Bulb; another Serializable type throws ClassCastException here.
        bulb = (Bulb) serializable;

        return true;
    }

    private void initCallbacks() {
        createCallback();
    }

    private void createCallback() {
        fragmentCallbackRef = new WeakReference<>(new VallerioEditLampFragment.Listener() {
            @Override
            public void onNameChanged(String name) {
                // Each name change is saved immediately; this screen has no separate save step.
                bulb.name = name;
                saveBulb();
            }

            @Override
            public void onDeleteClicked() {
                onBulbDeleted();
            }
        });
    }

    private void onBulbDeleted() {
        deleteBulb();
    }

    private void deleteBulb() {
        bulb.h()
                .a(model -> {
                    // If the screen was stopped by the time the callback runs, neither the event
                    // nor finish happens.
                    if (isStopped) return;

                    rxBus.post(new BulbDeletedRxEvent(bulb));
                    finish();
                })
                .c();
    }

    private void saveBulb() {
        bulb.h()
                .a(model -> {
                    // The event is posted before the network step, so local subscribers are
                    // notified even when the device is offline.
                    rxBus.post(new BulbChangedRxEvent(bulb));
                    pushBulbRemote();
                })
                .f_();
    }

    private void pushBulbRemote() {
        // When offline, only the local save happens; this class never retries the upload.
        if (!NetworkUtils.isOnline(this)) {
            return;
        }

        q.a()
                .a(Bulb.class)
                .a(Bulb_Table.remoteId.d())
                .g()
                .a((transaction, bulbs) -> {
                    // Each bulb in the callback's list is mapped one-to-one to a RemoteBulb, and
                    // the whole list goes out in one syncBulbs call.
                    bulbService.syncBulbs(Stream.of(bulbs)
                            .map(RemoteBulb::new)
                            .toList())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .subscribe(
                                    response -> {},
                                    e -> {}
                            );
                })
                .b();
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
