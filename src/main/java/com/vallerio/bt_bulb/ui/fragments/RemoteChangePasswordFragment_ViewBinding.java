/*
 * Connects RemoteChangePasswordFragment to its inflated layout. The constructor looks up each
 * required view by id, casts it to the field's type and stores it in the fragment, then wires the
 * change and back views to the fragment's click handlers. unbind reverses this once, clearing the
 * fragment's view fields and both listeners; a second call throws.
 */
package com.vallerio.bt_bulb.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.vallerio.bt_bulb.R;

public class RemoteChangePasswordFragment_ViewBinding implements Unbinder {
  private RemoteChangePasswordFragment target;

  /**
   * Kept so unbind can remove the listener from the same view it was set on; viewBack serves the
   * same purpose for the back view.
   */
  private View viewChange;

  private View viewBack;

  public RemoteChangePasswordFragment_ViewBinding(final RemoteChangePasswordFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException if the id is missing from the layout;
    // the quoted text names the field in that error message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", ViewGroup.class);
    target.shadowImageView = Utils.findRequiredViewAsType(source, R.id.img_shadow, "field 'shadowImageView'", ImageView.class);
    target.oldPasswordEditText = Utils.findRequiredViewAsType(source, R.id.edit_password_old, "field 'oldPasswordEditText'", EditText.class);
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.edit_password, "field 'passwordEditText'", EditText.class);
    target.passwordConfirmEditText = Utils.findRequiredViewAsType(source, R.id.edit_password_confirm, "field 'passwordConfirmEditText'", EditText.class);
    target.oldPasswordTextView = Utils.findRequiredViewAsType(source, R.id.txt_old_password, "field 'oldPasswordTextView'", TextView.class);
    target.passwordTextView = Utils.findRequiredViewAsType(source, R.id.txt_password, "field 'passwordTextView'", TextView.class);
    // The change button is both a field and a click target. It is found once as a plain View, cast
    // for the field, and then given a listener.
    view = Utils.findRequiredView(source, R.id.btn_change, "field 'changeButton' and method 'onChangeClicked'");
    target.changeButton = Utils.castView(view, R.id.btn_change, "field 'changeButton'", Button.class);
    viewChange = view;
    // DebouncingOnClickListener ignores a second tap that arrives before the first has been
    // handled, so a double tap does not run onChangeClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChangeClicked();
      }
    });
    // The back view has no field on the fragment; it is looked up only to attach the listener.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBackClicked'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackClicked();
      }
    });
  }

  @Override
  public void unbind() {
    RemoteChangePasswordFragment target = this.target;
    // target is nulled before anything else, so a repeated unbind fails here instead of touching
    // the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.shadowImageView = null;
    target.oldPasswordEditText = null;
    target.passwordEditText = null;
    target.passwordConfirmEditText = null;
    target.oldPasswordTextView = null;
    target.passwordTextView = null;
    target.changeButton = null;

    // The anonymous listeners hold the fragment, so removing them stops the views from keeping it
    // reachable.
    viewChange.setOnClickListener(null);
    viewChange = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
