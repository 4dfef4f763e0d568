/*
 * Inflates the activity_audience layout and keeps its required child views as final fields beside
 * the FrameLayout root. Both inflate overloads end in bind. bind looks each view up by ID in a
 * fixed order and either builds the binding or throws, naming the first ID it could not find.
 * Because the constructor is private, bind is the only way to get an instance.
 */
package com.telvirel.rtmp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.telvirel.rtmp.R;

public final class ActivityAudienceBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button btnBack;

    @NonNull
    public final PlayerView playerView;

    @NonNull
    public final TextView tvAnchorInfo;

    @NonNull
    public final VideoView videoView;

    private ActivityAudienceBinding(@NonNull FrameLayout rootView,
            @NonNull Button btnBack,
            @NonNull PlayerView playerView,
            @NonNull TextView tvAnchorInfo,
            @NonNull VideoView videoView) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.playerView = playerView;
        this.tvAnchorInfo = tvAnchorInfo;
        this.videoView = videoView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAudienceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAudienceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false makes LayoutInflater return the layout root instead of
        // parent, so bind gets the right view. Attaching is then done by hand, which needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.activity_audience, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAudienceBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one is reported by its ID.
        int id;
        // Each failed lookup breaks out of this labeled block with id still holding the ID that
        // was not found.
        missingId: {
            id = R.id.btnBack;
            Button btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.playerView;
            PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
            if (playerView == null) {
                break missingId;
            }

            id = R.id.tvAnchorInfo;
            TextView tvAnchorInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvAnchorInfo == null) {
                break missingId;
            }

            id = R.id.videoView;
            VideoView videoView = ViewBindings.findChildViewById(rootView, id);
            if (videoView == null) {
                break missingId;
            }

            // The root is cast to FrameLayout, so if bind is given a view of another class it
            // fails here with ClassCastException.
            return new ActivityAudienceBinding((FrameLayout) rootView, btnBack, playerView,
                    tvAnchorInfo, videoView);
        }
        // getResourceName gives the package:type/name form of the ID, and that becomes the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
