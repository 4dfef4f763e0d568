/*
 * Inflates the activity_live_room layout and binds its twenty-one required child views as final
 * fields beside the RelativeLayout root. Control runs one way: inflate builds the view tree, bind
 * resolves each ID in a fixed sequence, and the private constructor only stores the results. A
 * missing ID ends binding with a NullPointerException naming that ID. A view whose class differs
 * from its field type ends binding with ClassCastException. A returned binding therefore holds
 * every view.
 */
package com.telvirel.rtmp.databinding;

import android.view.LayoutInflater;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvirel.rtmp.R;
import com.pedro.rtplibrary.view.OpenGlView;

public final class ActivityLiveRoomBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Several menu controls are typed as TextView rather than Button, so any TextView subclass,
     * Button included, is accepted under these IDs.
     */
    @NonNull
    public final TextView btnBeautyMenu;

    @NonNull
    public final TextView btnEndLiveMenu;

    @NonNull
    public final TextView btnMicrophoneMenu;

    @NonNull
    public final TextView btnMore;

    /**
     * This control is typed as Button, so a plain TextView under btnSendComment would fail the
     * cast in bind.
     */
    @NonNull
    public final Button btnSendComment;

    @NonNull
    public final TextView btnShareMenu;

    @NonNull
    public final TextView btnSwitchCameraMenu;

    @NonNull
    public final TextView btnVoiceCommentMenu;

    @NonNull
    public final EditText etCommentInput;

    @NonNull
    public final FrameLayout flVideoCrop;

    @NonNull
    public final LinearLayout llBeautyStatus;

    @NonNull
    public final LinearLayout llSideMenu;

    @NonNull
    public final LinearLayout llVideoPlaceholder;

    /**
     * Only the RecyclerView reference is stored; binding sets no adapter on it.
     */
    @NonNull
    public final RecyclerView rvComments;

    /**
     * OpenGlView comes from the imported com.pedro.rtplibrary package; binding only locates it and
     * starts no rendering.
     */
    @NonNull
    public final OpenGlView svLocalVideo;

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

    /**
     * Typed as plain View, so any widget that carries vMenuOverlay in the layout is accepted
     * without a narrower class check.
     */
    @NonNull
    public final View vMenuOverlay;

    /**
     * Its only caller is bind, which passes each view already checked non-null, in the same order
     * as these parameters.
     */
    private ActivityLiveRoomBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView btnBeautyMenu,
            @NonNull TextView btnEndLiveMenu,
            @NonNull TextView btnMicrophoneMenu,
            @NonNull TextView btnMore,
            @NonNull Button btnSendComment,
            @NonNull TextView btnShareMenu,
            @NonNull TextView btnSwitchCameraMenu,
            @NonNull TextView btnVoiceCommentMenu,
            @NonNull EditText etCommentInput,
            @NonNull FrameLayout flVideoCrop,
            @NonNull LinearLayout llBeautyStatus,
            @NonNull LinearLayout llSideMenu,
            @NonNull LinearLayout llVideoPlaceholder,
            @NonNull RecyclerView rvComments,
            @NonNull OpenGlView svLocalVideo,
            @NonNull TextView tvBeautyStatus,
            @NonNull TextView tvNetworkIcon,
            @NonNull TextView tvNetworkStatus,
            @NonNull TextView tvStreamTime,
            @NonNull TextView tvViewerCount,
            @NonNull View vMenuOverlay) {
        // Each field keeps the reference found at bind time; nothing here queries the tree again
        // later.
        this.rootView = rootView;
        this.btnBeautyMenu = btnBeautyMenu;
        this.btnEndLiveMenu = btnEndLiveMenu;
        this.btnMicrophoneMenu = btnMicrophoneMenu;
        this.btnMore = btnMore;
        this.btnSendComment = btnSendComment;
        this.btnShareMenu = btnShareMenu;
        this.btnSwitchCameraMenu = btnSwitchCameraMenu;
        this.btnVoiceCommentMenu = btnVoiceCommentMenu;
        this.etCommentInput = etCommentInput;
        this.flVideoCrop = flVideoCrop;
        this.llBeautyStatus = llBeautyStatus;
        this.llSideMenu = llSideMenu;
        this.llVideoPlaceholder = llVideoPlaceholder;
        this.rvComments = rvComments;
        this.svLocalVideo = svLocalVideo;
        this.tvBeautyStatus = tvBeautyStatus;
        this.tvNetworkIcon = tvNetworkIcon;
        this.tvNetworkStatus = tvNetworkStatus;
        this.tvStreamTime = tvStreamTime;
        this.tvViewerCount = tvViewerCount;
        this.vMenuOverlay = vMenuOverlay;
    }

    /**
     * Returns the same view bind was given, cast to RelativeLayout once at construction.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLiveRoomBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and attach false, leaving the root detached for the caller
        // to place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLiveRoomBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attach false, inflate uses parent only to build the root's layout params. Adding is
        // done below by hand so that inflate still returns the layout root.
        View root = inflater.inflate(R.layout.activity_live_room, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true, which therefore requires parent to be
            // non-null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLiveRoomBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one is reported by its ID.
        int id;
        // Lookup order decides which ID is reported. For example, if btnMore and tvViewerCount are
        // both absent, btnMore is checked first, so only it appears in the message.
        missingId: {
            id = R.id.btnBeautyMenu;
            // The generic result is cast to the local's declared type, so TextView here also
            // accepts Buttons and EditTexts under this ID.
            TextView btnBeautyMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnBeautyMenu == null) {
                break missingId;
            }

            id = R.id.btnEndLiveMenu;
            TextView btnEndLiveMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnEndLiveMenu == null) {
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

            id = R.id.btnVoiceCommentMenu;
            TextView btnVoiceCommentMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnVoiceCommentMenu == null) {
                break missingId;
            }

            id = R.id.etCommentInput;
            // EditText is checked like the rest, so a TextView that is not an EditText under this
            // ID fails the cast.
            EditText etCommentInput = ViewBindings.findChildViewById(rootView, id);
            if (etCommentInput == null) {
                break missingId;
            }

            id = R.id.flVideoCrop;
            FrameLayout flVideoCrop = ViewBindings.findChildViewById(rootView, id);
            if (flVideoCrop == null) {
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

            id = R.id.rvComments;
            RecyclerView rvComments = ViewBindings.findChildViewById(rootView, id);
            if (rvComments == null) {
                break missingId;
            }

            id = R.id.svLocalVideo;
            // A missing preview view aborts binding like any other; this class has no optional
            // fields.
            OpenGlView svLocalVideo = ViewBindings.findChildViewById(rootView, id);
            if (svLocalVideo == null) {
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

            id = R.id.vMenuOverlay;
            // This is the last check; only after it passes are all twenty-one views known to be
            // non-null.
            View vMenuOverlay = ViewBindings.findChildViewById(rootView, id);
            if (vMenuOverlay == null) {
                break missingId;
            }

            // Argument order must match the constructor's parameter list exactly. Many
            // neighbouring parameters share the TextView type, so a swap would still compile.
            return new ActivityLiveRoomBinding((RelativeLayout) rootView, btnBeautyMenu,
                    btnEndLiveMenu, btnMicrophoneMenu, btnMore, btnSendComment, btnShareMenu,
                    btnSwitchCameraMenu, btnVoiceCommentMenu, etCommentInput, flVideoCrop,
                    llBeautyStatus, llSideMenu, llVideoPlaceholder, rvComments, svLocalVideo,
                    tvBeautyStatus, tvNetworkIcon, tvNetworkStatus, tvStreamTime, tvViewerCount,
                    vMenuOverlay);
        }
        // id still holds the ID of the failed lookup, because each assignment to id comes before
        // its check; getResourceName turns it into the package:type/name form.
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is unchecked, so callers of inflate or bind need no throws clause.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
