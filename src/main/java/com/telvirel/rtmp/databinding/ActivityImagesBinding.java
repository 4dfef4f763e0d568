/*
 * Inflates the activity_images layout and holds its required child views as final fields alongside
 * the LinearLayout root. The one-argument inflate passes a null parent and attach false to the
 * three-argument form. That form inflates, optionally adds the root to parent, and hands it to
 * bind. bind resolves every ID in order and throws NullPointerException for the first one not
 * found, so a returned binding never has a null field.
 */
package com.telvirel.rtmp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telvirel.rtmp.R;

public final class ActivityImagesBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnBack;

    @NonNull
    public final Button btnUpload;

    @NonNull
    public final GridView gridImages;

    @NonNull
    public final TextView tvEmpty;

    @NonNull
    public final TextView tvTip;

    private ActivityImagesBinding(@NonNull LinearLayout rootView, @NonNull Button btnBack,
            @NonNull Button btnUpload, @NonNull GridView gridImages, @NonNull TextView tvEmpty,
            @NonNull TextView tvTip) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnUpload = btnUpload;
        this.gridImages = gridImages;
        this.tvEmpty = tvEmpty;
        this.tvTip = tvTip;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityImagesBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, layout params declared on the layout's root element are not resolved
        // against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityImagesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is applied by addView rather than passed to inflate, because inflate
        // would then return parent instead of the layout root.
        View root = inflater.inflate(R.layout.activity_images, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityImagesBinding bind(@NonNull View rootView) {
        // Look up each required view; the first missing one is reported by its ID.
        int id;
        missingId: {
            id = R.id.btnBack;
            // The declared type of the local decides the cast on the generic result. A view of
            // another class under this ID therefore throws ClassCastException rather than the
            // missing-view message.
            Button btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnUpload;
            Button btnUpload = ViewBindings.findChildViewById(rootView, id);
            if (btnUpload == null) {
                break missingId;
            }

            id = R.id.gridImages;
            GridView gridImages = ViewBindings.findChildViewById(rootView, id);
            if (gridImages == null) {
                break missingId;
            }

            id = R.id.tvEmpty;
            TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
            if (tvEmpty == null) {
                break missingId;
            }

            id = R.id.tvTip;
            TextView tvTip = ViewBindings.findChildViewById(rootView, id);
            if (tvTip == null) {
                break missingId;
            }

            // Reached only when all five lookups returned non-null; the root itself is cast to
            // LinearLayout here.
            return new ActivityImagesBinding((LinearLayout) rootView, btnBack, btnUpload,
                    gridImages, tvEmpty, tvTip);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
