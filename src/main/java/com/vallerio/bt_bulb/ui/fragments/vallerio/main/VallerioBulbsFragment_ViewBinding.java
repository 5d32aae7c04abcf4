/*
 * Wires the lamps fragment's views by id when constructed and undoes it in unbind. Five views are
 * assigned to fields, and the two buttons also get listeners that call onAllBulbsOff and
 * onAllBulbsOn. The button views are kept here so unbind can detach their listeners. unbind may
 * run only once.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.main;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.vallerio.bt_bulb.R;

/**
 * Binds the lamps list's views to its fragment and routes the all-on and all-off buttons.
 */
public class VallerioBulbsFragment_ViewBinding implements Unbinder {
  private VallerioBulbsFragment target;

  private View viewAllOff;

  private View viewAllOn;

  public VallerioBulbsFragment_ViewBinding(final VallerioBulbsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // text names the field in that message.
    target.bulbsSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'bulbsSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.bulbsRecyclerView = Utils.findRequiredViewAsType(source, R.id.bulbs_recyclerview, "field 'bulbsRecyclerView'", RecyclerView.class);
    target.noLampsLocalText = Utils.findRequiredViewAsType(source, R.id.no_vallerio_bulbs_message, "field 'noLampsLocalText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_all_bulbs_off, "field 'allBulbsOffButton' and method 'onAllBulbsOff'");
    target.allBulbsOffButton = Utils.castView(view, R.id.button_all_bulbs_off, "field 'allBulbsOffButton'", Button.class);
    viewAllOff = view;
    // DebouncingOnClickListener lets one click through and drops further clicks posted before it
    // has been handled, so a double tap calls onAllBulbsOff once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAllBulbsOff();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_all_bulbs_on, "field 'allBulbsOnButton' and method 'onAllBulbsOn'");
    target.allBulbsOnButton = Utils.castView(view, R.id.button_all_bulbs_on, "field 'allBulbsOnButton'", Button.class);
    viewAllOn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAllBulbsOn();
      }
    });
  }

  @Override
  public void unbind() {
    VallerioBulbsFragment target = this.target;
    // target also serves as the bound flag: a second unbind finds it null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bulbsSwipeRefreshLayout = null;
    target.bulbsRecyclerView = null;
    target.noLampsLocalText = null;
    target.allBulbsOffButton = null;
    target.allBulbsOnButton = null;

    // Clearing the listeners drops the views' hold on the fragment, which the anonymous listeners
    // capture.
    viewAllOff.setOnClickListener(null);
    viewAllOff = null;
    viewAllOn.setOnClickListener(null);
    viewAllOn = null;
  }
}
