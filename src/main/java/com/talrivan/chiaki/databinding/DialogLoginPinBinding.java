/*
 * Wraps the inflated PIN dialog layout, a LinearLayout root with one EditText child, so callers
 * get the text field as a typed field instead of looking it up. inflate builds the view tree and
 * passes it to bind, which resolves the child and fails fast if it is missing.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrivan.chiaki.R;

public final class DialogLoginPinBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText pinEditText;

    /**
     * Private, so instances come only from bind, which has already found both views.
     */
    private DialogLoginPinBinding(@NonNull LinearLayout rootView, @NonNull EditText pinEditText) {
        this.rootView = rootView;
        this.pinEditText = pinEditText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogLoginPinBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root gets no layout params from a container and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogLoginPinBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The tree is always inflated detached and attached by hand below, so bind sees the same
        // root either way; with attachToParent true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.dialog_login_pin, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogLoginPinBinding bind(@NonNull View rootView) {

        // On failure, id holds the last id tried, so the message names the missing view, e.g.
        // "com.talrivan.chiaki:id/pinEditText".
        int id;
        missingId: {
            id = R.id.pinEditText;
            EditText pinEditText = ViewBindings.findChildViewById(rootView, id);
            if (pinEditText == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout.
            return new DialogLoginPinBinding((LinearLayout) rootView, pinEditText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
