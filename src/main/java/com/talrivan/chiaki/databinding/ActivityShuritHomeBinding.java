/*
 * Gives typed access to the thirteen child views of the activity_shurit_home layout under a
 * FrameLayout root: six buttons, a radio group with two radio buttons, the server text field and
 * three text views. inflate creates the view tree and hands it to bind. bind resolves each child
 * by id in a fixed order and builds the binding only if none is missing, so callers never see a
 * partly filled binding.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrivan.chiaki.R;

public final class ActivityShuritHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button account;

  @NonNull
  public final Button consoles;

  /**
   * game5 and game6 are looked up on their own rather than through games; bind does not check that
   * they sit inside that RadioGroup.
   */
  @NonNull
  public final RadioButton game5;

  @NonNull
  public final RadioButton game6;

  @NonNull
  public final RadioGroup games;

  @NonNull
  public final Button license;

  @NonNull
  public final Button pair;

  @NonNull
  public final Button save;

  @NonNull
  public final EditText server;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView trialClock;

  @NonNull
  public final Button updateCheck;

  @NonNull
  public final TextView versionLine;

  private ActivityShuritHomeBinding(@NonNull FrameLayout rootView, @NonNull Button account,
      @NonNull Button consoles, @NonNull RadioButton game5, @NonNull RadioButton game6,
      @NonNull RadioGroup games, @NonNull Button license, @NonNull Button pair,
      @NonNull Button save, @NonNull EditText server, @NonNull TextView status,
      @NonNull TextView trialClock, @NonNull Button updateCheck, @NonNull TextView versionLine) {
    this.rootView = rootView;
    this.account = account;
    this.consoles = consoles;
    this.game5 = game5;
    this.game6 = game6;
    this.games = games;
    this.license = license;
    this.pair = pair;
    this.save = save;
    this.server = server;
    this.status = status;
    this.trialClock = trialClock;
    this.updateCheck = updateCheck;
    this.versionLine = versionLine;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShuritHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShuritHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the FrameLayout root itself is returned. When attachToParent is
    // true, parent must be non-null before addView.
    View root = inflater.inflate(R.layout.activity_shurit_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShuritHomeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // Lookups follow declaration order and stop at the first null. If account, consoles and game5
    // are found but game6 is missing, id is R.id.game6 and the remaining nine ids are never
    // searched.
    missingId: {
      id = R.id.account;
      Button account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      id = R.id.consoles;
      Button consoles = ViewBindings.findChildViewById(rootView, id);
      if (consoles == null) {
        break missingId;
      }

      id = R.id.game5;
      RadioButton game5 = ViewBindings.findChildViewById(rootView, id);
      if (game5 == null) {
        break missingId;
      }

      id = R.id.game6;
      RadioButton game6 = ViewBindings.findChildViewById(rootView, id);
      if (game6 == null) {
        break missingId;
      }

      id = R.id.games;
      RadioGroup games = ViewBindings.findChildViewById(rootView, id);
      if (games == null) {
        break missingId;
      }

      id = R.id.license;
      Button license = ViewBindings.findChildViewById(rootView, id);
      if (license == null) {
        break missingId;
      }

      id = R.id.pair;
      Button pair = ViewBindings.findChildViewById(rootView, id);
      if (pair == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.server;
      EditText server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.trialClock;
      TextView trialClock = ViewBindings.findChildViewById(rootView, id);
      if (trialClock == null) {
        break missingId;
      }

      id = R.id.updateCheck;
      Button updateCheck = ViewBindings.findChildViewById(rootView, id);
      if (updateCheck == null) {
        break missingId;
      }

      id = R.id.versionLine;
      TextView versionLine = ViewBindings.findChildViewById(rootView, id);
      if (versionLine == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout; any other root type throws
      // ClassCastException even with all thirteen children present.
      return new ActivityShuritHomeBinding((FrameLayout) rootView, account, consoles, game5, game6,
          games, license, pair, save, server, status, trialClock, updateCheck, versionLine);
    }
    // The message uses the resource name rather than the integer id. Because the search stops at
    // the first miss, only that view is reported even if several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
