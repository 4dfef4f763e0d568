/*
 * Gives typed access to the copy-link button and QR code image of the dialog_share_simple layout,
 * whose root must be a LinearLayout. Instances come only from bind, reached either directly or
 * through the inflate overloads. bind builds an instance only if both views are found beneath the
 * given root.
 */
package com.telvirel.rtmp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvirel.rtmp.R;

public final class DialogShareSimpleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCopyLink;

  @NonNull
  public final ImageView ivQRCode;

  private DialogShareSimpleBinding(@NonNull LinearLayout rootView, @NonNull Button btnCopyLink,
      @NonNull ImageView ivQRCode) {
    this.rootView = rootView;
    this.btnCopyLink = btnCopyLink;
    this.ivQRCode = ivQRCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's own root instead of the parent, which
    // bind needs so it searches below that root and casts it.
    View root = inflater.inflate(R.layout.dialog_share_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareSimpleBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.btnCopyLink;
      Button btnCopyLink = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLink == null) {
        break missingId;
      }

      // ivQRCode uses the same id name as the share dialog's image, but the lookup is scoped to
      // this rootView, so only this layout's view is found.
      id = R.id.ivQRCode;
      ImageView ivQRCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQRCode == null) {
        break missingId;
      }

      // Only reached after both lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new DialogShareSimpleBinding((LinearLayout) rootView, btnCopyLink, ivQRCode);
    }
    // id names whichever of the two lookups failed, button first, so the message points at the
    // exact absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
