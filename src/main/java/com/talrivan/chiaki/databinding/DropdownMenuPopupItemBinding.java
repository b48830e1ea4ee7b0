/*
 * Wraps a popup item layout whose root is itself a TextView, so no child lookup is needed and the
 * root is the only view exposed.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrivan.chiaki.R;

public final class DropdownMenuPopupItemBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    private DropdownMenuPopupItemBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static DropdownMenuPopupItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DropdownMenuPopupItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The tree is inflated detached and then added by hand, so attachToParent true needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.dropdown_menu_popup_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DropdownMenuPopupItemBinding bind(@NonNull View rootView) {
        // Checks despite the @NonNull annotation, failing with a NullPointerException whose
        // message is just "rootView".
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root of any other type fails here with ClassCastException.
        return new DropdownMenuPopupItemBinding((TextView) rootView);
    }
}
