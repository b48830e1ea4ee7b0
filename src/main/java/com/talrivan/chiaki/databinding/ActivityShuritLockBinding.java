/*
 * Gives typed access to the ten children of the activity_shurit_lock layout under a ScrollView
 * root: six text views (bitLine, lockBody, lockPrice, lockStatus, lockTitle, orderId) and four
 * buttons (connect, paid, planFriends, planStandard). Both inflate overloads end in bind, which
 * looks up every id in a fixed order. It constructs the binding only once all ten are found, so
 * every public field is non-null.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrivan.chiaki.R;

public final class ActivityShuritLockBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView bitLine;

  @NonNull
  public final Button connect;

  @NonNull
  public final TextView lockBody;

  @NonNull
  public final TextView lockPrice;

  @NonNull
  public final TextView lockStatus;

  @NonNull
  public final TextView lockTitle;

  @NonNull
  public final TextView orderId;

  @NonNull
  public final Button paid;

  @NonNull
  public final Button planFriends;

  @NonNull
  public final Button planStandard;

  /**
   * The constructor is private, so bind is the only path to an instance and its null checks always
   * run first.
   */
  private ActivityShuritLockBinding(@NonNull ScrollView rootView, @NonNull TextView bitLine,
      @NonNull Button connect, @NonNull TextView lockBody, @NonNull TextView lockPrice,
      @NonNull TextView lockStatus, @NonNull TextView lockTitle, @NonNull TextView orderId,
      @NonNull Button paid, @NonNull Button planFriends, @NonNull Button planStandard) {
    this.rootView = rootView;
    this.bitLine = bitLine;
    this.connect = connect;
    this.lockBody = lockBody;
    this.lockPrice = lockPrice;
    this.lockStatus = lockStatus;
    this.lockTitle = lockTitle;
    this.orderId = orderId;
    this.paid = paid;
    this.planFriends = planFriends;
    this.planStandard = planStandard;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShuritLockBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is returned unattached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShuritLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the ScrollView root is returned rather than the parent. When
    // attachToParent is true, the root is added by hand and parent must be non-null.
    View root = inflater.inflate(R.layout.activity_shurit_lock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShuritLockBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // The first missing view ends the search. If bitLine, connect and lockBody are found but
    // lockPrice is not, id is R.id.lockPrice and the six later ids are never checked.
    missingId: {
      id = R.id.bitLine;
      TextView bitLine = ViewBindings.findChildViewById(rootView, id);
      if (bitLine == null) {
        break missingId;
      }

      id = R.id.connect;
      Button connect = ViewBindings.findChildViewById(rootView, id);
      if (connect == null) {
        break missingId;
      }

      id = R.id.lockBody;
      TextView lockBody = ViewBindings.findChildViewById(rootView, id);
      if (lockBody == null) {
        break missingId;
      }

      id = R.id.lockPrice;
      TextView lockPrice = ViewBindings.findChildViewById(rootView, id);
      if (lockPrice == null) {
        break missingId;
      }

      id = R.id.lockStatus;
      TextView lockStatus = ViewBindings.findChildViewById(rootView, id);
      if (lockStatus == null) {
        break missingId;
      }

      id = R.id.lockTitle;
      TextView lockTitle = ViewBindings.findChildViewById(rootView, id);
      if (lockTitle == null) {
        break missingId;
      }

      id = R.id.orderId;
      TextView orderId = ViewBindings.findChildViewById(rootView, id);
      if (orderId == null) {
        break missingId;
      }

      id = R.id.paid;
      Button paid = ViewBindings.findChildViewById(rootView, id);
      if (paid == null) {
        break missingId;
      }

      id = R.id.planFriends;
      Button planFriends = ViewBindings.findChildViewById(rootView, id);
      if (planFriends == null) {
        break missingId;
      }

      id = R.id.planStandard;
      Button planStandard = ViewBindings.findChildViewById(rootView, id);
      if (planStandard == null) {
        break missingId;
      }

      // A root other than ScrollView makes this cast throw ClassCastException.
      return new ActivityShuritLockBinding((ScrollView) rootView, bitLine, connect, lockBody,
          lockPrice, lockStatus, lockTitle, orderId, paid, planFriends, planStandard);
    }
    // Only the first absent view is named, because the search stops there.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
