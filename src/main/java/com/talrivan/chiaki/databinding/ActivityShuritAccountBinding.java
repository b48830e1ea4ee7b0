/*
 * Gives typed access to the activity_shurit_account layout under a LinearLayout root: the three
 * text views code, pairStatus and ps5Steps, and the qr image view. Inflation goes through bind,
 * which checks each id in turn and constructs the binding only when all four are present.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrivan.chiaki.R;

public final class ActivityShuritAccountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView code;

  @NonNull
  public final TextView pairStatus;

  @NonNull
  public final TextView ps5Steps;

  @NonNull
  public final ImageView qr;

  private ActivityShuritAccountBinding(@NonNull LinearLayout rootView, @NonNull TextView code,
      @NonNull TextView pairStatus, @NonNull TextView ps5Steps, @NonNull ImageView qr) {
    this.rootView = rootView;
    this.code = code;
    this.pairStatus = pairStatus;
    this.ps5Steps = ps5Steps;
    this.qr = qr;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShuritAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated unattached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShuritAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root. It is added to parent by hand only when attachToParent
    // is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_shurit_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShuritAccountBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // The first null lookup exits the block with id still naming that view. For example, a layout
    // lacking qr passes code, pairStatus and ps5Steps and then fails at R.id.qr.
    missingId: {
      id = R.id.code;
      TextView code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.pairStatus;
      TextView pairStatus = ViewBindings.findChildViewById(rootView, id);
      if (pairStatus == null) {
        break missingId;
      }

      id = R.id.ps5Steps;
      TextView ps5Steps = ViewBindings.findChildViewById(rootView, id);
      if (ps5Steps == null) {
        break missingId;
      }

      id = R.id.qr;
      ImageView qr = ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      // A root other than LinearLayout makes this cast throw ClassCastException.
      return new ActivityShuritAccountBinding((LinearLayout) rootView, code, pairStatus, ps5Steps, qr
          );
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
