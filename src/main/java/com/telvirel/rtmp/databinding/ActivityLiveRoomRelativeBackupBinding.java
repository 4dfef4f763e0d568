/*
 * Gives typed access to the views of the activity_live_room_relative_backup layout, whose root is
 * a RelativeLayout. Both inflate methods build the view tree and pass it to bind. bind looks up
 * the 25 child IDs in a fixed order and stops at the first one that is absent, throwing with that
 * ID's resource name. When all are found, bind passes the root and every view to the private
 * constructor, so an instance only exists with every field non-null. getRoot returns the same root
 * that bind was given.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvirel.rtmp.R;

/**
 * Holds one final reference for each required view; the fields are public so callers read them
 * directly instead of searching the tree again.
 */
public final class ActivityLiveRoomRelativeBackupBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnBeautyMenu;

  @NonNull
  public final TextView btnEndLiveMenu;

  @NonNull
  public final TextView btnFollowMenu;

  @NonNull
  public final TextView btnMicrophoneMenu;

  @NonNull
  public final TextView btnMore;

  @NonNull
  public final Button btnSendComment;

  @NonNull
  public final TextView btnShareMenu;

  @NonNull
  public final TextView btnSwitchCameraMenu;

  @NonNull
  public final EditText etCommentInput;

  @NonNull
  public final FrameLayout flBeautyPanelContainer;

  @NonNull
  public final FrameLayout flLocalVideoContainer;

  @NonNull
  public final FrameLayout flVideoContainer;

  @NonNull
  public final LinearLayout llBeautyStatus;

  @NonNull
  public final LinearLayout llSideMenu;

  @NonNull
  public final LinearLayout llVideoPlaceholder;

  @NonNull
  public final LinearLayout llVoiceCommentMenu;

  @NonNull
  public final RecyclerView rvComments;

  @NonNull
  public final SurfaceView svLocalVideo;

  @NonNull
  public final SwitchCompat switchVoiceCommentMenu;

  @NonNull
  public final TextView tvBeautyStatus;

  @NonNull
  public final TextView tvNetworkIcon;

  @NonNull
  public final TextView tvNetworkStatus;

  @NonNull
  public final TextView tvStreamTime;

  @NonNull
  public final TextView tvViewerCount;

  @NonNull
  public final View vMenuOverlay;

  /**
   * Private so that bind is the only way to create an instance, which means each argument has
   * already been checked against null; the constructor only stores the references.
   */
  private ActivityLiveRoomRelativeBackupBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnBeautyMenu, @NonNull TextView btnEndLiveMenu,
      @NonNull TextView btnFollowMenu, @NonNull TextView btnMicrophoneMenu,
      @NonNull TextView btnMore, @NonNull Button btnSendComment, @NonNull TextView btnShareMenu,
      @NonNull TextView btnSwitchCameraMenu, @NonNull EditText etCommentInput,
      @NonNull FrameLayout flBeautyPanelContainer, @NonNull FrameLayout flLocalVideoContainer,
      @NonNull FrameLayout flVideoContainer, @NonNull LinearLayout llBeautyStatus,
      @NonNull LinearLayout llSideMenu, @NonNull LinearLayout llVideoPlaceholder,
      @NonNull LinearLayout llVoiceCommentMenu, @NonNull RecyclerView rvComments,
      @NonNull SurfaceView svLocalVideo, @NonNull SwitchCompat switchVoiceCommentMenu,
      @NonNull TextView tvBeautyStatus, @NonNull TextView tvNetworkIcon,
      @NonNull TextView tvNetworkStatus, @NonNull TextView tvStreamTime,
      @NonNull TextView tvViewerCount, @NonNull View vMenuOverlay) {
    this.rootView = rootView;
    this.btnBeautyMenu = btnBeautyMenu;
    this.btnEndLiveMenu = btnEndLiveMenu;
    this.btnFollowMenu = btnFollowMenu;
    this.btnMicrophoneMenu = btnMicrophoneMenu;
    this.btnMore = btnMore;
    this.btnSendComment = btnSendComment;
    this.btnShareMenu = btnShareMenu;
    this.btnSwitchCameraMenu = btnSwitchCameraMenu;
    this.etCommentInput = etCommentInput;
    this.flBeautyPanelContainer = flBeautyPanelContainer;
    this.flLocalVideoContainer = flLocalVideoContainer;
    this.flVideoContainer = flVideoContainer;
    this.llBeautyStatus = llBeautyStatus;
    this.llSideMenu = llSideMenu;
    this.llVideoPlaceholder = llVideoPlaceholder;
    this.llVoiceCommentMenu = llVoiceCommentMenu;
    this.rvComments = rvComments;
    this.svLocalVideo = svLocalVideo;
    this.switchVoiceCommentMenu = switchVoiceCommentMenu;
    this.tvBeautyStatus = tvBeautyStatus;
    this.tvNetworkIcon = tvNetworkIcon;
    this.tvNetworkStatus = tvNetworkStatus;
    this.tvStreamTime = tvStreamTime;
    this.tvViewerCount = tvViewerCount;
    this.vMenuOverlay = vMenuOverlay;
  }

  /**
   * Returns the RelativeLayout that bind received, without any new lookup.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is
   * attached nowhere; the caller must add it to a window or view itself.
   */
  @NonNull
  public static ActivityLiveRoomRelativeBackupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveRoomRelativeBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout parameters that suit the parent's type, while
    // false stops it attaching. With true the inflater would return the parent instead of the
    // layout root, so attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_live_room_relative_backup, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any inflated copy of this layout, not only ones made by inflate. Each typed local
   * fixes the expected class, so a view with the right ID but an incompatible class fails with
   * ClassCastException instead of yielding null.
   */
  @NonNull
  public static ActivityLiveRoomRelativeBackupBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block so its ID can be reported below.
    int id;
    // The successful return is inside this block. Reaching the code after it therefore always
    // means a lookup failed, and id still holds the ID tried last.
    missingId: {
      id = R.id.btnBeautyMenu;
      TextView btnBeautyMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnBeautyMenu == null) {
        break missingId;
      }

      // Example: if btnBeautyMenu is found but btnEndLiveMenu is not, id stays at
      // R.id.btnEndLiveMenu and the message names that entry. Later IDs are never looked up, so
      // only the first gap in this order is reported.
      id = R.id.btnEndLiveMenu;
      TextView btnEndLiveMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnEndLiveMenu == null) {
        break missingId;
      }

      id = R.id.btnFollowMenu;
      TextView btnFollowMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnFollowMenu == null) {
        break missingId;
      }

      id = R.id.btnMicrophoneMenu;
      TextView btnMicrophoneMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMicrophoneMenu == null) {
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

      id = R.id.btnShareMenu;
      TextView btnShareMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnShareMenu == null) {
        break missingId;
      }

      id = R.id.btnSwitchCameraMenu;
      TextView btnSwitchCameraMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCameraMenu == null) {
        break missingId;
      }

      id = R.id.etCommentInput;
      EditText etCommentInput = ViewBindings.findChildViewById(rootView, id);
      if (etCommentInput == null) {
        break missingId;
      }

      id = R.id.flBeautyPanelContainer;
      FrameLayout flBeautyPanelContainer = ViewBindings.findChildViewById(rootView, id);
      if (flBeautyPanelContainer == null) {
        break missingId;
      }

      id = R.id.flLocalVideoContainer;
      FrameLayout flLocalVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (flLocalVideoContainer == null) {
        break missingId;
      }

      id = R.id.flVideoContainer;
      FrameLayout flVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (flVideoContainer == null) {
        break missingId;
      }

      id = R.id.llBeautyStatus;
      LinearLayout llBeautyStatus = ViewBindings.findChildViewById(rootView, id);
      if (llBeautyStatus == null) {
        break missingId;
      }

      id = R.id.llSideMenu;
      LinearLayout llSideMenu = ViewBindings.findChildViewById(rootView, id);
      if (llSideMenu == null) {
        break missingId;
      }

      id = R.id.llVideoPlaceholder;
      LinearLayout llVideoPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (llVideoPlaceholder == null) {
        break missingId;
      }

      id = R.id.llVoiceCommentMenu;
      LinearLayout llVoiceCommentMenu = ViewBindings.findChildViewById(rootView, id);
      if (llVoiceCommentMenu == null) {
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

      // Typed as the AppCompat SwitchCompat, so the view carrying this ID must be that class or a
      // subclass of it.
      id = R.id.switchVoiceCommentMenu;
      SwitchCompat switchVoiceCommentMenu = ViewBindings.findChildViewById(rootView, id);
      if (switchVoiceCommentMenu == null) {
        break missingId;
      }

      id = R.id.tvBeautyStatus;
      TextView tvBeautyStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBeautyStatus == null) {
        break missingId;
      }

      id = R.id.tvNetworkIcon;
      TextView tvNetworkIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkIcon == null) {
        break missingId;
      }

      id = R.id.tvNetworkStatus;
      TextView tvNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkStatus == null) {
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

      // Bound as a plain View, so a view of any class with this ID passes the lookup.
      id = R.id.vMenuOverlay;
      View vMenuOverlay = ViewBindings.findChildViewById(rootView, id);
      if (vMenuOverlay == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout; a root of another type fails here,
      // after all children were found.
      return new ActivityLiveRoomRelativeBackupBinding((RelativeLayout) rootView, btnBeautyMenu,
          btnEndLiveMenu, btnFollowMenu, btnMicrophoneMenu, btnMore, btnSendComment, btnShareMenu,
          btnSwitchCameraMenu, etCommentInput, flBeautyPanelContainer, flLocalVideoContainer,
          flVideoContainer, llBeautyStatus, llSideMenu, llVideoPlaceholder, llVoiceCommentMenu,
          rvComments, svLocalVideo, switchVoiceCommentMenu, tvBeautyStatus, tvNetworkIcon,
          tvNetworkStatus, tvStreamTime, tvViewerCount, vMenuOverlay);
    }
    // getResourceName gives the package:type/entry form, for example
    // com.telvirel.rtmp:id/btnEndLiveMenu, which is easier to trace in a crash than the bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here makes a missing view fail at bind time rather than at its first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
