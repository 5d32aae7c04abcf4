/*
 * Connects RemoteForgotPasswordFragment to its inflated layout. Each required view is found by id
 * and stored in the fragment's field, and the send and back views get click listeners that forward
 * to the fragment. unbind clears the fields and listeners once and throws on a second call.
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

public class RemoteForgotPasswordFragment_ViewBinding implements Unbinder {
  private RemoteForgotPasswordFragment target;

  /**
   * Kept so unbind can remove the listener from the exact view it was set on.
   */
  private View viewSend;

  private View viewBack;

  public RemoteForgotPasswordFragment_ViewBinding(final RemoteForgotPasswordFragment target,
      View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", ViewGroup.class);
    target.shadowImageView = Utils.findRequiredViewAsType(source, R.id.img_shadow, "field 'shadowImageView'", ImageView.class);
    // A missing id makes findRequiredViewAsType throw IllegalStateException, naming the quoted
    // field in the message.
    target.emailTextView = Utils.findRequiredViewAsType(source, R.id.txt_email, "field 'emailTextView'", TextView.class);
    target.emailEditText = Utils.findRequiredViewAsType(source, R.id.edit_email, "field 'emailEditText'", EditText.class);
    // Send is both a field and a click target, so one lookup serves the cast field and the
    // listener.
    view = Utils.findRequiredView(source, R.id.btn_send, "field 'sendButton' and method 'onSendClicked'");
    target.sendButton = Utils.castView(view, R.id.btn_send, "field 'sendButton'", Button.class);
    viewSend = view;
    // Debouncing ignores a rapid second tap, so one double tap cannot start two reset requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendClicked();
      }
    });
    // Back has no field; it is found only to attach the listener.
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
    RemoteForgotPasswordFragment target = this.target;
    // Nulling target first makes a second unbind fail here rather than clearing views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.shadowImageView = null;
    target.emailTextView = null;
    target.emailEditText = null;
    target.sendButton = null;

    viewSend.setOnClickListener(null);
    viewSend = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
