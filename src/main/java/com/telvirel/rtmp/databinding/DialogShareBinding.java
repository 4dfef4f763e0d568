/*
 * Binds the dialog_share layout to typed fields for its close button, QR code image and share link
 * text under a LinearLayout root. Both inflate overloads inflate that layout and pass the result
 * to bind. bind resolves the three views in a fixed order and builds the instance only when all
 * are found; otherwise it throws with the missing view's resource name.
 */
package com.telvirel.rtmp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvirel.rtmp.R;

public final class DialogShareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final ImageView ivQRCode;

  @NonNull
  public final TextView tvShareLink;

  private DialogShareBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull ImageView ivQRCode, @NonNull TextView tvShareLink) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.ivQRCode = ivQRCode;
    this.tvShareLink = tvShareLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to parent after inflation rather than by the inflater, so bind below
    // always receives the layout's own root, whether or not it was attached.
    View root = inflater.inflate(R.layout.dialog_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out with its id for the error below.
    int id;
    missingId: {
      // Lookups run close button, QR image, share link; when several are absent, the first one in
      // this order is reported.
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.ivQRCode;
      ImageView ivQRCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQRCode == null) {
        break missingId;
      }

      id = R.id.tvShareLink;
      TextView tvShareLink = ViewBindings.findChildViewById(rootView, id);
      if (tvShareLink == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout with another root type fails here with
      // ClassCastException.
      return new DialogShareBinding((LinearLayout) rootView, btnClose, ivQRCode, tvShareLink);
    }
    // getResourceName turns the int id back into a readable name so the exception text identifies
    // the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
