/*
 * Connects a VallerioControlActivity to the views of its layout. The constructor looks up each
 * required view by id and stores it in the activity's fields. It also attaches debouncing click
 * listeners that forward taps to the activity's handler methods. Views that carry a listener are
 * kept in this object's own fields so that unbind can detach those listeners later. unbind nulls
 * the activity's view fields, removes every listener and drops the activity reference, and a
 * second call throws IllegalStateException.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.vallerio.bt_bulb.R;

public class VallerioControlActivity_ViewBinding implements Unbinder {
    /**
     * This is the activity whose fields are filled in. unbind sets it to null, so null here also
     * marks that the bindings were already cleared.
     */
    private VallerioControlActivity target;

    /**
     * These clickable views are kept only so that unbind can clear their listeners. The layout,
     * navigation and label views get no listener, so they need no field here.
     */
    private View moodsView;
    private View functionsView;
    private View playlistView;
    private View microphoneView;
    private View backView;
    private View addView;
    private View onOffView;

    public VallerioControlActivity_ViewBinding(final VallerioControlActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws, naming the field, when source lacks the id. A layout
        // missing any of these ids therefore cannot be bound.
        target.switchersConstraintLayout = Utils.findRequiredViewAsType(source, R.id.additional_switchers_group, "field 'switchersConstraintLayout'", ConstraintLayout.class);
        // The view is looked up once as a plain View and then cast for the field. The same object
        // receives the click listener, so the field and the listener always refer to the same
        // widget.
        view = Utils.findRequiredView(source, R.id.btn_moods, "field 'moodsSwitcherButton' and method 'onMoodsClicked'");
        target.moodsSwitcherButton = Utils.castView(view, R.id.btn_moods, "field 'moodsSwitcherButton'", Button.class);
        moodsView = view;
        // DebouncingOnClickListener ignores further clicks until the current one has been handled,
        // so a fast double tap on moods calls onMoodsClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMoodsClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_functions, "field 'functionsSwitcherButton' and method 'onFunctionsClicked'");
        target.functionsSwitcherButton = Utils.castView(view, R.id.btn_functions, "field 'functionsSwitcherButton'", Button.class);
        functionsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFunctionsClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_playlist, "field 'playlistSwitcherButton' and method 'onPlaylistClicked'");
        target.playlistSwitcherButton = Utils.castView(view, R.id.btn_playlist, "field 'playlistSwitcherButton'", Button.class);
        playlistView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onPlaylistClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_microphone, "field 'microphoneSwitcherButton' and method 'onMicrophoneClicked'");
        target.microphoneSwitcherButton = Utils.castView(view, R.id.btn_microphone, "field 'microphoneSwitcherButton'", Button.class);
        microphoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onMicrophoneClicked();
            }
        });
        // The bottom navigation view only gets its field set here; no listener is attached by this
        // class.
        target.bottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottom_navigation_view, "field 'bottomNavigationView'", BottomNavigationView.class);
        view = Utils.findRequiredView(source, R.id.btn_toolbar_back, "field 'backImageButton' and method 'onBackClicked'");
        target.backImageButton = Utils.castView(view, R.id.btn_toolbar_back, "field 'backImageButton'", ImageButton.class);
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onBackClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_toolbar_add, "field 'addImageButton' and method 'onAddClicked'");
        target.addImageButton = Utils.castView(view, R.id.btn_toolbar_add, "field 'addImageButton'", ImageButton.class);
        addView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onAddClicked();
            }
        });
        // The switch is bound with a click listener, not a checked-change listener. onOnOffClicked
        // therefore runs on user taps, but not when code calls setChecked.
        view = Utils.findRequiredView(source, R.id.switch_on_off, "field 'onOffSwitch' and method 'onOnOffClicked'");
        target.onOffSwitch = Utils.castView(view, R.id.switch_on_off, "field 'onOffSwitch'", SwitchCompat.class);
        onOffView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onOnOffClicked();
            }
        });
        target.labelTextView = Utils.findRequiredViewAsType(source, R.id.text_label, "field 'labelTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        // The local copy lets the method null the field first and still clear the activity's views
        // through it.
        VallerioControlActivity target = this.target;
        // A null target means unbind already ran, and a repeat call is reported instead of being
        // ignored.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.switchersConstraintLayout = null;
        target.moodsSwitcherButton = null;
        target.functionsSwitcherButton = null;
        target.playlistSwitcherButton = null;
        target.microphoneSwitcherButton = null;
        target.bottomNavigationView = null;
        target.backImageButton = null;
        target.addImageButton = null;
        target.onOffSwitch = null;
        target.labelTextView = null;

        // Listeners are removed before the view references are dropped. The anonymous listeners
        // hold the activity, so removing them keeps the views from holding it.
        moodsView.setOnClickListener(null);
        moodsView = null;
        functionsView.setOnClickListener(null);
        functionsView = null;
        playlistView.setOnClickListener(null);
        playlistView = null;
        microphoneView.setOnClickListener(null);
        microphoneView = null;
        backView.setOnClickListener(null);
        backView = null;
        addView.setOnClickListener(null);
        addView = null;
        onOffView.setOnClickListener(null);
        onOffView = null;
    }
}
