/*
 * Gives typed access to the twelve required child views of the activity_live_room_simple layout,
 * whose root is a FrameLayout. The inflate overloads create the tree and hand it to bind. bind
 * checks the IDs one after another and throws, naming the first absent one; otherwise it passes
 * every view to the private constructor. So any existing instance has no null field, and getRoot
 * returns the root that bind was given.
 */
package com.telvirel.rtmp.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvirel.rtmp.R;

public final class ActivityLiveRoomSimpleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnEndLive;

  @NonNull
  public final Button btnMicrophone;

  /**
   * btnMore is typed TextView, unlike the Button fields, so the view with this ID only has to be a
   * TextView or a subclass.
   */
  @NonNull
  public final TextView btnMore;

  @NonNull
  public final Button btnSendComment;

  @NonNull
  public final Button btnShare;

  @NonNull
  public final Button btnSwitchCamera;

  @NonNull
  public final EditText etCommentInput;

  @NonNull
  public final LinearLayout llVideoPlaceholder;

  @NonNull
  public final RecyclerView rvComments;

  @NonNull
  public final SurfaceView svLocalVideo;

  @NonNull
  public final TextView tvStreamTime;

  @NonNull
  public final TextView tvViewerCount;

  /**
   * Reachable only from bind, after each view has passed its null check.
   */
  private ActivityLiveRoomSimpleBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnEndLive, @NonNull Button btnMicrophone, @NonNull TextView btnMore,
      @NonNull Button btnSendComment, @NonNull Button btnShare, @NonNull Button btnSwitchCamera,
      @NonNull EditText etCommentInput, @NonNull LinearLayout llVideoPlaceholder,
      @NonNull RecyclerView rvComments, @NonNull SurfaceView svLocalVideo,
      @NonNull TextView tvStreamTime, @NonNull TextView tvViewerCount) {
    this.rootView = rootView;
    this.btnEndLive = btnEndLive;
    this.btnMicrophone = btnMicrophone;
    this.btnMore = btnMore;
    this.btnSendComment = btnSendComment;
    this.btnShare = btnShare;
    this.btnSwitchCamera = btnSwitchCamera;
    this.etCommentInput = etCommentInput;
    this.llVideoPlaceholder = llVideoPlaceholder;
    this.rvComments = rvComments;
    this.svLocalVideo = svLocalVideo;
    this.tvStreamTime = tvStreamTime;
    this.tvViewerCount = tvViewerCount;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveRoomSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates unattached and without parent layout parameters; the caller is responsible for
    // placing the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveRoomSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so that matching layout parameters are built. Attaching here would
    // make the inflater return the parent, so addView below attaches the root instead, and it
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_live_room_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can also bind a tree that was inflated elsewhere, as long as it contains every ID below with a
   * compatible view class.
   */
  @NonNull
  public static ActivityLiveRoomSimpleBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block so its ID can be reported below.
    int id;
    missingId: {
      id = R.id.btnEndLive;
      Button btnEndLive = ViewBindings.findChildViewById(rootView, id);
      if (btnEndLive == null) {
        break missingId;
      }

      // Example: with btnEndLive present and btnMicrophone absent, id remains R.id.btnMicrophone,
      // the block is left, and nothing after it is looked up; the exception names that entry.
      id = R.id.btnMicrophone;
      Button btnMicrophone = ViewBindings.findChildViewById(rootView, id);
      if (btnMicrophone == null) {
        break missingId;
      }

      id = R.id.btnMore;
      TextView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnSendComment;
      Button btnSendComment = ViewBindings.findChildViewById(rootView, id);
      if (btnSendComment == null) {
        break missingId;
      }

      id = R.id.btnShare;
      Button btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      Button btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.etCommentInput;
      EditText etCommentInput = ViewBindings.findChildViewById(rootView, id);
      if (etCommentInput == null) {
        break missingId;
      }

      id = R.id.llVideoPlaceholder;
      LinearLayout llVideoPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (llVideoPlaceholder == null) {
        break missingId;
      }

      id = R.id.rvComments;
      RecyclerView rvComments = ViewBindings.findChildViewById(rootView, id);
      if (rvComments == null) {
        break missingId;
      }

      id = R.id.svLocalVideo;
      SurfaceView svLocalVideo = ViewBindings.findChildViewById(rootView, id);
      if (svLocalVideo == null) {
        break missingId;
      }

      id = R.id.tvStreamTime;
      TextView tvStreamTime = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamTime == null) {
        break missingId;
      }

      id = R.id.tvViewerCount;
      TextView tvViewerCount = ViewBindings.findChildViewById(rootView, id);
      if (tvViewerCount == null) {
        break missingId;
      }

      // Fails with ClassCastException if the layout root is not a FrameLayout.
      return new ActivityLiveRoomSimpleBinding((FrameLayout) rootView, btnEndLive, btnMicrophone,
          btnMore, btnSendComment, btnShare, btnSwitchCamera, etCommentInput, llVideoPlaceholder,
          rvComments, svLocalVideo, tvStreamTime, tvViewerCount);
    }
    // Turns the integer ID into its package:type/entry name so that the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
