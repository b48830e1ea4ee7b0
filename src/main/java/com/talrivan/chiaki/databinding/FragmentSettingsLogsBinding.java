/*
 * Binds the log settings screen: a ConstraintLayout root holding a RecyclerView and an image and a
 * text view gathered under a Group. bind resolves the four child ids in a fixed order and throws
 * naming the first missing one. The root is exposed twice, through getRoot and through the public
 * rootLayout field.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.talrivan.chiaki.R;

public final class FragmentSettingsLogsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * A Group only controls the visibility of the views it references, but it is still a required
     * id here.
     */
    @NonNull
    public final Group emptyInfoGroup;

    @NonNull
    public final ImageView emptyInfoImageView;

    @NonNull
    public final MaterialTextView emptyInfoTextView;

    @NonNull
    public final RecyclerView logsRecyclerView;

    /**
     * Same object as rootView, exposed publicly under this name while rootView stays private.
     */
    @NonNull
    public final ConstraintLayout rootLayout;

    private FragmentSettingsLogsBinding(@NonNull ConstraintLayout rootView, @NonNull Group emptyInfoGroup,
            @NonNull ImageView emptyInfoImageView, @NonNull MaterialTextView emptyInfoTextView,
            @NonNull RecyclerView logsRecyclerView, @NonNull ConstraintLayout rootLayout) {
        this.rootView = rootView;
        this.emptyInfoGroup = emptyInfoGroup;
        this.emptyInfoImageView = emptyInfoImageView;
        this.emptyInfoTextView = emptyInfoTextView;
        this.logsRecyclerView = logsRecyclerView;
        this.rootLayout = rootLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSettingsLogsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSettingsLogsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The tree is inflated detached and attached by hand below, so attachToParent true needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.fragment_settings_logs, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSettingsLogsBinding bind(@NonNull View rootView) {

        // Holds the last id tried, so the throw below can name the view whose lookup failed.
        int id;
        missingId: {
            id = R.id.emptyInfoGroup;
            Group emptyInfoGroup = ViewBindings.findChildViewById(rootView, id);
            if (emptyInfoGroup == null) {
                break missingId;
            }

            id = R.id.emptyInfoImageView;
            ImageView emptyInfoImageView = ViewBindings.findChildViewById(rootView, id);
            if (emptyInfoImageView == null) {
                break missingId;
            }

            id = R.id.emptyInfoTextView;
            // A view with this id that is a plain TextView rather than a MaterialTextView fails
            // here with ClassCastException.
            MaterialTextView emptyInfoTextView = ViewBindings.findChildViewById(rootView, id);
            if (emptyInfoTextView == null) {
                break missingId;
            }

            id = R.id.logsRecyclerView;
            RecyclerView logsRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (logsRecyclerView == null) {
                break missingId;
            }

            // Taken from rootView itself rather than by id lookup, so it can never be the missing
            // view; the cast fails if the root is not a ConstraintLayout.
            ConstraintLayout rootLayout = (ConstraintLayout) rootView;

            return new FragmentSettingsLogsBinding((ConstraintLayout) rootView, emptyInfoGroup, emptyInfoImageView,
                    emptyInfoTextView, logsRecyclerView, rootLayout);
        }
        // Reached only through a break; for example, a layout without logsRecyclerView passes
        // three lookups and reports the logsRecyclerView resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
