/*
 * Builds a typed view holder for the R.layout.activity_main layout, whose root must be a
 * CoordinatorLayout. Control runs from either inflate overload into bind, which looks up every
 * required child by resource id and only then calls the private constructor. So every instance
 * holds fourteen non-null public view references, one of which, rootLayout, is the root itself.
 * bind can also be called on its own with a view tree that is already inflated, as long as that
 * tree has the same ids and view types.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;
import com.talrivan.chiaki.R;

/**
 * Instances are immutable after construction: each field is final and set once, so a binding stays
 * tied to the one view tree it was built from.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Backs getRoot; it is the same object as rootLayout, because bind passes the cast root view
   * into both constructor slots.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton addManualButton;

  @NonNull
  public final MaterialButton addManualLabelButton;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final ImageView emptyInfoImageView;

  @NonNull
  public final LinearLayout emptyInfoLayout;

  @NonNull
  public final MaterialTextView emptyInfoTextView;

  @NonNull
  public final FloatingActionButton floatingActionButton;

  @NonNull
  public final LinearLayout floatingActionButtonDial;

  @NonNull
  public final FrameLayout floatingActionButtonDialBackground;

  @NonNull
  public final RecyclerView hostsRecyclerView;

  @NonNull
  public final FloatingActionButton registerButton;

  @NonNull
  public final MaterialButton registerLabelButton;

  /**
   * Exposed because the layout's root carries an id of its own; bind fills it by casting the root
   * rather than by a child lookup.
   */
  @NonNull
  public final CoordinatorLayout rootLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private so that bind is the only way in, which guarantees that no argument is null; the
   * constructor itself does no checks.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton addManualButton, @NonNull MaterialButton addManualLabelButton,
      @NonNull AppBarLayout appBarLayout, @NonNull ImageView emptyInfoImageView,
      @NonNull LinearLayout emptyInfoLayout, @NonNull MaterialTextView emptyInfoTextView,
      @NonNull FloatingActionButton floatingActionButton,
      @NonNull LinearLayout floatingActionButtonDial,
      @NonNull FrameLayout floatingActionButtonDialBackground,
      @NonNull RecyclerView hostsRecyclerView, @NonNull FloatingActionButton registerButton,
      @NonNull MaterialButton registerLabelButton, @NonNull CoordinatorLayout rootLayout,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.addManualButton = addManualButton;
    this.addManualLabelButton = addManualLabelButton;
    this.appBarLayout = appBarLayout;
    this.emptyInfoImageView = emptyInfoImageView;
    this.emptyInfoLayout = emptyInfoLayout;
    this.emptyInfoTextView = emptyInfoTextView;
    this.floatingActionButton = floatingActionButton;
    this.floatingActionButtonDial = floatingActionButtonDial;
    this.floatingActionButtonDialBackground = floatingActionButtonDialBackground;
    this.hostsRecyclerView = hostsRecyclerView;
    this.registerButton = registerButton;
    this.registerLabelButton = registerLabelButton;
    this.rootLayout = rootLayout;
    this.toolbar = toolbar;
  }

  /**
   * Narrows ViewBinding's View return type to CoordinatorLayout, so callers can use the root's
   * layout APIs without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Same as passing a null parent with attachToParent false, so the root view is created detached
   * and gets no parent-based layout params.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params come from it; attaching is always
    // false here and done by hand below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Precondition: when attachToParent is true the parent must be non-null, otherwise addView is
    // called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does the lookups after any attach, so a missing view is reported only after the root
    // may already sit in the parent.
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id, or ClassCastException if the root or
   * a found view has another type than its field.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks out of this labelled block to the one error path, leaving id set
    // to the view that was missing.
    missingId: {
      // id is set before each lookup so that, on a break, it names exactly the lookup that failed;
      // lookups run in the order of the fields.
      id = R.id.addManualButton;
      // The result type is inferred from the variable, so a view with this id but of a different
      // class fails with ClassCastException here rather than a null.
      FloatingActionButton addManualButton = ViewBindings.findChildViewById(rootView, id);
      if (addManualButton == null) {
        break missingId;
      }

      id = R.id.addManualLabelButton;
      MaterialButton addManualLabelButton = ViewBindings.findChildViewById(rootView, id);
      if (addManualLabelButton == null) {
        break missingId;
      }

      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.emptyInfoImageView;
      ImageView emptyInfoImageView = ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoImageView == null) {
        break missingId;
      }

      id = R.id.emptyInfoLayout;
      LinearLayout emptyInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoLayout == null) {
        break missingId;
      }

      id = R.id.emptyInfoTextView;
      MaterialTextView emptyInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoTextView == null) {
        break missingId;
      }

      id = R.id.floatingActionButton;
      FloatingActionButton floatingActionButton = ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButton == null) {
        break missingId;
      }

      id = R.id.floatingActionButtonDial;
      LinearLayout floatingActionButtonDial = ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButtonDial == null) {
        break missingId;
      }

      id = R.id.floatingActionButtonDialBackground;
      FrameLayout floatingActionButtonDialBackground = ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButtonDialBackground == null) {
        break missingId;
      }

      id = R.id.hostsRecyclerView;
      RecyclerView hostsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (hostsRecyclerView == null) {
        break missingId;
      }

      id = R.id.registerButton;
      FloatingActionButton registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.registerLabelButton;
      MaterialButton registerLabelButton = ViewBindings.findChildViewById(rootView, id);
      if (registerLabelButton == null) {
        break missingId;
      }

      // No lookup: the root is the view for this id, and a root that is not a CoordinatorLayout
      // throws ClassCastException.
      CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded; views found before a failure are simply
      // dropped.
      return new ActivityMainBinding((CoordinatorLayout) rootView, addManualButton,
          addManualLabelButton, appBarLayout, emptyInfoImageView, emptyInfoLayout, emptyInfoTextView,
          floatingActionButton, floatingActionButtonDial, floatingActionButtonDialBackground,
          hostsRecyclerView, registerButton, registerLabelButton, rootLayout, toolbar);
    }
    // Gives the error a readable name instead of a number, for example
    // "com.talrivan.chiaki:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers see the same exception type as for a null
    // dereference of the missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
