/*
 * Holds typed references to the registration dialog's root LinearLayout, its register button and
 * its email, password and username fields, all resolved from the dialog_register layout. Callers
 * either go through an inflate overload, which inflates the layout and ends in bind, or hand an
 * already inflated root straight to bind. bind checks that every view is present before the
 * private constructor stores them, so each public field is non-null once an instance exists.
 */
package com.telvirel.rtmp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvirel.rtmp.R;

public final class DialogRegisterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDoRegister;

  @NonNull
  public final EditText etRegEmail;

  @NonNull
  public final EditText etRegPassword;

  @NonNull
  public final EditText etRegUsername;

  private DialogRegisterBinding(@NonNull LinearLayout rootView, @NonNull Button btnDoRegister,
      @NonNull EditText etRegEmail, @NonNull EditText etRegPassword,
      @NonNull EditText etRegUsername) {
    this.rootView = rootView;
    this.btnDoRegister = btnDoRegister;
    this.etRegEmail = etRegEmail;
    this.etRegPassword = etRegPassword;
    this.etRegUsername = etRegUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and comes back
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the add is done by hand below, so the parent
    // only supplies layout params here. Callers passing true for attachToParent must also pass a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRegisterBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.btnDoRegister;
      Button btnDoRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnDoRegister == null) {
        break missingId;
      }

      // The order of lookups decides which view the error names: if both etRegEmail and
      // etRegUsername are absent, the message names etRegEmail.
      id = R.id.etRegEmail;
      EditText etRegEmail = ViewBindings.findChildViewById(rootView, id);
      if (etRegEmail == null) {
        break missingId;
      }

      id = R.id.etRegPassword;
      EditText etRegPassword = ViewBindings.findChildViewById(rootView, id);
      if (etRegPassword == null) {
        break missingId;
      }

      id = R.id.etRegUsername;
      EditText etRegUsername = ViewBindings.findChildViewById(rootView, id);
      if (etRegUsername == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here instead of the missing-view error.
      return new DialogRegisterBinding((LinearLayout) rootView, btnDoRegister, etRegEmail,
          etRegPassword, etRegUsername);
    }
    // id still holds the lookup that failed, so the message gives its package:type/entry name,
    // e.g. a missing etRegPassword yields "Missing required view with ID:
    // <package>:id/etRegPassword".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
