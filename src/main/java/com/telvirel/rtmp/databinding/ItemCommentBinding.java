/*
 * Holds typed references to the views of the item_comment layout: a user name and comment text, a
 * voice row with its play button and duration text, and five wave views inside a wave container.
 * Each inflate overload inflates the layout and passes its root to bind. bind looks up all eleven
 * child views in field order and calls the private constructor only after every lookup has
 * succeeded; a missing view aborts binding with an exception naming it. The fields are final, so a
 * binding keeps pointing at the views it was built from.
 */
package com.telvirel.rtmp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvirel.rtmp.R;

public final class ItemCommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPlayVoice;

  @NonNull
  public final LinearLayout llVoiceComment;

  @NonNull
  public final LinearLayout llWaveAnimation;

  @NonNull
  public final TextView tvComment;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final TextView tvVoiceDuration;

  /**
   * The five wave fields are typed as plain View, so the layout may use any view class for them,
   * and callers get only View methods unless they cast.
   */
  @NonNull
  public final View wave1;

  @NonNull
  public final View wave2;

  @NonNull
  public final View wave3;

  @NonNull
  public final View wave4;

  @NonNull
  public final View wave5;

  /**
   * Only bind calls this, after each argument has been checked against null.
   */
  private ItemCommentBinding(@NonNull LinearLayout rootView, @NonNull Button btnPlayVoice,
      @NonNull LinearLayout llVoiceComment, @NonNull LinearLayout llWaveAnimation,
      @NonNull TextView tvComment, @NonNull TextView tvUserName,
      @NonNull TextView tvVoiceDuration, @NonNull View wave1, @NonNull View wave2,
      @NonNull View wave3, @NonNull View wave4, @NonNull View wave5) {
    this.rootView = rootView;
    this.btnPlayVoice = btnPlayVoice;
    this.llVoiceComment = llVoiceComment;
    this.llWaveAnimation = llWaveAnimation;
    this.tvComment = tvComment;
    this.tvUserName = tvUserName;
    this.tvVoiceDuration = tvVoiceDuration;
    this.wave1 = wave1;
    this.wave2 = wave2;
    this.wave3 = wave3;
    this.wave4 = wave4;
    this.wave5 = wave5;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always done by the addView below rather than by the inflater, so the returned
    // root is the layout's own view; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommentBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out with its id for the error below.
    int id;
    missingId: {
      // Views are checked in field order: button, the two LinearLayouts, the three TextViews, then
      // wave1 to wave5. For a layout lacking both tvComment and wave3, the error names tvComment.
      id = R.id.btnPlayVoice;
      Button btnPlayVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayVoice == null) {
        break missingId;
      }

      id = R.id.llVoiceComment;
      // The lookup's result is cast to LinearLayout on assignment, so a view with this id that has
      // another type fails with ClassCastException rather than the missing-view error.
      LinearLayout llVoiceComment = ViewBindings.findChildViewById(rootView, id);
      if (llVoiceComment == null) {
        break missingId;
      }

      id = R.id.llWaveAnimation;
      LinearLayout llWaveAnimation = ViewBindings.findChildViewById(rootView, id);
      if (llWaveAnimation == null) {
        break missingId;
      }

      id = R.id.tvComment;
      TextView tvComment = ViewBindings.findChildViewById(rootView, id);
      if (tvComment == null) {
        break missingId;
      }

      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      id = R.id.tvVoiceDuration;
      TextView tvVoiceDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceDuration == null) {
        break missingId;
      }

      // wave1 to wave5 are looked up one by one, so all five must exist; a layout with only four
      // wave views cannot be bound.
      id = R.id.wave1;
      View wave1 = ViewBindings.findChildViewById(rootView, id);
      if (wave1 == null) {
        break missingId;
      }

      id = R.id.wave2;
      View wave2 = ViewBindings.findChildViewById(rootView, id);
      if (wave2 == null) {
        break missingId;
      }

      id = R.id.wave3;
      View wave3 = ViewBindings.findChildViewById(rootView, id);
      if (wave3 == null) {
        break missingId;
      }

      id = R.id.wave4;
      View wave4 = ViewBindings.findChildViewById(rootView, id);
      if (wave4 == null) {
        break missingId;
      }

      id = R.id.wave5;
      View wave5 = ViewBindings.findChildViewById(rootView, id);
      if (wave5 == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the root must be a LinearLayout or the
      // cast throws.
      return new ItemCommentBinding((LinearLayout) rootView, btnPlayVoice, llVoiceComment,
          llWaveAnimation, tvComment, tvUserName, tvVoiceDuration, wave1, wave2, wave3, wave4,
          wave5);
    }
    // id holds the id of the failed lookup, turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
