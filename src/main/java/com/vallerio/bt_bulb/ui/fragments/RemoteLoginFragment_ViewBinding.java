/*
 * Connects RemoteLoginFragment to its inflated layout. Every @BindView field is filled from a
 * required view with the matching id and type, and five views get click listeners that forward to
 * the fragment. The register button and the no-account text both call onRegisterAccountClicked, so
 * either one opens registration; sign-in, forgot-password and back each have their own handler.
 * unbind clears all eleven view fields and the five listeners once, and throws if called again.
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

public class RemoteLoginFragment_ViewBinding implements Unbinder {
  private RemoteLoginFragment target;

  /**
   * Each clickable view is kept in its own field so unbind can remove exactly the listener set
   * here.
   */
  private View viewSignIn;

  private View viewRegister;

  private View viewNoAccount;

  private View viewForgotPassword;

  private View viewBack;

  public RemoteLoginFragment_ViewBinding(final RemoteLoginFragment target, View source) {
    this.target = target;

    // Reused for each clickable view: set by findRequiredView, then cast for the field and given a
    // listener.
    View view;
    // findRequiredViewAsType throws IllegalStateException when the id is missing from the layout;
    // the quoted text names the field in that message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", ViewGroup.class);
    target.shadowImageView = Utils.findRequiredViewAsType(source, R.id.img_shadow, "field 'shadowImageView'", ImageView.class);
    target.emailTextView = Utils.findRequiredViewAsType(source, R.id.txt_email, "field 'emailTextView'", TextView.class);
    target.passwordTextView = Utils.findRequiredViewAsType(source, R.id.txt_password, "field 'passwordTextView'", TextView.class);
    // One lookup serves both the signInButton field and its click listener.
    view = Utils.findRequiredView(source, R.id.btn_sign_in, "field 'signInButton' and method 'onSignInClicked'");
    target.signInButton = Utils.castView(view, R.id.btn_sign_in, "field 'signInButton'", Button.class);
    viewSignIn = view;
    // The debouncing listener ignores a rapid repeat tap, so a double tap does not send two
    // sign-in requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSignInClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_register, "field 'registerButton' and method 'onRegisterAccountClicked'");
    target.registerButton = Utils.castView(view, R.id.btn_register, "field 'registerButton'", Button.class);
    viewRegister = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRegisterAccountClicked();
      }
    });
    target.emailEditText = Utils.findRequiredViewAsType(source, R.id.edit_email, "field 'emailEditText'", EditText.class);
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.edit_password, "field 'passwordEditText'", EditText.class);
    // The no-account text is both a bound field and clickable, and routes to the same registration
    // handler as the register button.
    view = Utils.findRequiredView(source, R.id.txt_no_account, "field 'noAccountTextView' and method 'onRegisterAccountClicked'");
    target.noAccountTextView = Utils.castView(view, R.id.txt_no_account, "field 'noAccountTextView'", TextView.class);
    viewNoAccount = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRegisterAccountClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_forgot_password, "field 'forgotPasswordTextView' and method 'onForgotPasswordClicked'");
    target.forgotPasswordTextView = Utils.castView(view, R.id.txt_forgot_password, "field 'forgotPasswordTextView'", TextView.class);
    viewForgotPassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgotPasswordClicked();
      }
    });
    target.loginInfoTextView = Utils.findRequiredViewAsType(source, R.id.txt_login_info, "field 'loginInfoTextView'", TextView.class);
    // Back has no field on the fragment; it is looked up only to attach the listener.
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
    RemoteLoginFragment target = this.target;
    // target is nulled first, so a repeated unbind fails here instead of clearing the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.shadowImageView = null;
    target.emailTextView = null;
    target.passwordTextView = null;
    target.signInButton = null;
    target.registerButton = null;
    target.emailEditText = null;
    target.passwordEditText = null;
    target.noAccountTextView = null;
    target.forgotPasswordTextView = null;
    target.loginInfoTextView = null;

    // The anonymous listeners capture the fragment, so removing them keeps the views from holding
    // on to it after unbind.
    viewSignIn.setOnClickListener(null);
    viewSignIn = null;
    viewRegister.setOnClickListener(null);
    viewRegister = null;
    viewNoAccount.setOnClickListener(null);
    viewNoAccount = null;
    viewForgotPassword.setOnClickListener(null);
    viewForgotPassword = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
