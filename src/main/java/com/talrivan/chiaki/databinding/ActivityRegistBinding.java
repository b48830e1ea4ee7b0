/*
 * Builds a typed view holder for the R.layout.activity_regist layout, whose root must be a
 * ScrollView. Control flows the same way as in the main screen binding: inflate creates the tree,
 * bind finds twenty-one required children by id in a fixed order, and only when all are present
 * does the private constructor store them. So every instance holds twenty-two non-null public
 * references, rootLayout being the root itself, and the first missing id ends binding with a named
 * NullPointerException.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.talrivan.chiaki.R;

/**
 * Immutable once built; every field is final and points into the single view tree given to bind.
 */
public final class ActivityRegistBinding implements ViewBinding {
  /**
   * Returned by getRoot and identical to rootLayout, since bind passes the same cast root view for
   * both.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCheckBox broadcastCheckBox;

  /**
   * The editable text field; hostTextInputLayout is a separate reference to its decorating layout,
   * and both must exist in the tree.
   */
  @NonNull
  public final TextInputEditText hostEditText;

  @NonNull
  public final TextInputLayout hostTextInputLayout;

  @NonNull
  public final ImageView iconImageView;

  /**
   * Paired with pinTextInputLayout in the same way as the host field pair above.
   */
  @NonNull
  public final TextInputEditText pinEditText;

  @NonNull
  public final MaterialTextView pinHelpAfterTextView;

  @NonNull
  public final MaterialTextView pinHelpBeforeTextView;

  @NonNull
  public final MaterialTextView pinHelpNavigationTextView;

  @NonNull
  public final TextInputLayout pinTextInputLayout;

  @NonNull
  public final MaterialRadioButton ps4VersionGE7RadioButton;

  @NonNull
  public final MaterialRadioButton ps4VersionGE8RadioButton;

  @NonNull
  public final MaterialRadioButton ps4VersionLT7RadioButton;

  /**
   * Held apart from the radio buttons, which are bound by their own ids; ps5RadioButton is bound
   * the same way whether or not it sits in this group.
   */
  @NonNull
  public final RadioGroup ps4VersionRadioGroup;

  @NonNull
  public final MaterialRadioButton ps5RadioButton;

  /**
   * A ConstraintLayout Group is a helper found by id like any view; it is a required lookup here,
   * so a layout without it fails in bind.
   */
  @NonNull
  public final Group psnAccountIdHelpGroup;

  @NonNull
  public final MaterialTextView psnAccountIdHelpTextView;

  @NonNull
  public final MaterialTextView psnAccountIdHelpURLTextView;

  @NonNull
  public final TextInputEditText psnIdEditText;

  /**
   * Paired with psnIdEditText, the editable field inside it.
   */
  @NonNull
  public final TextInputLayout psnIdTextInputLayout;

  @NonNull
  public final MaterialButton registButton;

  /**
   * Set from the root view by a cast in bind, never by a child lookup.
   */
  @NonNull
  public final ScrollView rootLayout;

  @NonNull
  public final MaterialTextView titleTextView;

  /**
   * Private so bind is the only caller, which has already rejected every null; the constructor
   * only copies references.
   */
  private ActivityRegistBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCheckBox broadcastCheckBox, @NonNull TextInputEditText hostEditText,
      @NonNull TextInputLayout hostTextInputLayout, @NonNull ImageView iconImageView,
      @NonNull TextInputEditText pinEditText, @NonNull MaterialTextView pinHelpAfterTextView,
      @NonNull MaterialTextView pinHelpBeforeTextView,
      @NonNull MaterialTextView pinHelpNavigationTextView,
      @NonNull TextInputLayout pinTextInputLayout,
      @NonNull MaterialRadioButton ps4VersionGE7RadioButton,
      @NonNull MaterialRadioButton ps4VersionGE8RadioButton,
      @NonNull MaterialRadioButton ps4VersionLT7RadioButton,
      @NonNull RadioGroup ps4VersionRadioGroup, @NonNull MaterialRadioButton ps5RadioButton,
      @NonNull Group psnAccountIdHelpGroup, @NonNull MaterialTextView psnAccountIdHelpTextView,
      @NonNull MaterialTextView psnAccountIdHelpURLTextView,
      @NonNull TextInputEditText psnIdEditText, @NonNull TextInputLayout psnIdTextInputLayout,
      @NonNull MaterialButton registButton, @NonNull ScrollView rootLayout,
      @NonNull MaterialTextView titleTextView) {
    this.rootView = rootView;
    this.broadcastCheckBox = broadcastCheckBox;
    this.hostEditText = hostEditText;
    this.hostTextInputLayout = hostTextInputLayout;
    this.iconImageView = iconImageView;
    this.pinEditText = pinEditText;
    this.pinHelpAfterTextView = pinHelpAfterTextView;
    this.pinHelpBeforeTextView = pinHelpBeforeTextView;
    this.pinHelpNavigationTextView = pinHelpNavigationTextView;
    this.pinTextInputLayout = pinTextInputLayout;
    this.ps4VersionGE7RadioButton = ps4VersionGE7RadioButton;
    this.ps4VersionGE8RadioButton = ps4VersionGE8RadioButton;
    this.ps4VersionLT7RadioButton = ps4VersionLT7RadioButton;
    this.ps4VersionRadioGroup = ps4VersionRadioGroup;
    this.ps5RadioButton = ps5RadioButton;
    this.psnAccountIdHelpGroup = psnAccountIdHelpGroup;
    this.psnAccountIdHelpTextView = psnAccountIdHelpTextView;
    this.psnAccountIdHelpURLTextView = psnAccountIdHelpURLTextView;
    this.psnIdEditText = psnIdEditText;
    this.psnIdTextInputLayout = psnIdTextInputLayout;
    this.registButton = registButton;
    this.rootLayout = rootLayout;
    this.titleTextView = titleTextView;
  }

  /**
   * Narrows the return type to ScrollView for callers that need scroll APIs on the root.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, giving a detached root with no
   * parent-derived layout params.
   */
  @NonNull
  public static ActivityRegistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; the parent only supplies layout params, and attaching
    // happens manually below.
    View root = inflater.inflate(R.layout.activity_regist, parent, false);
    // Precondition: with attachToParent true, parent must be non-null or addView is called on
    // null.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups happen after the optional attach, so a failing bind can leave the root added to the
    // parent.
    return bind(root);
  }

  /**
   * Fails with NullPointerException naming the first missing id, or ClassCastException when the
   * root is not a ScrollView or a found view has another class.
   */
  @NonNull
  public static ActivityRegistBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup jumps out of this block to the shared error path below, with id still
    // holding the missing view's id.
    missingId: {
      // id is written before each lookup so the error names the failing one; for example, if
      // broadcastCheckBox is found but hostEditText is not, the break happens with id equal to
      // R.id.hostEditText, and the message names hostEditText.
      id = R.id.broadcastCheckBox;
      // The variable's declared type drives the inferred result type, so a view of another class
      // under this id throws ClassCastException rather than failing the null check.
      MaterialCheckBox broadcastCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (broadcastCheckBox == null) {
        break missingId;
      }

      id = R.id.hostEditText;
      TextInputEditText hostEditText = ViewBindings.findChildViewById(rootView, id);
      if (hostEditText == null) {
        break missingId;
      }

      id = R.id.hostTextInputLayout;
      TextInputLayout hostTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (hostTextInputLayout == null) {
        break missingId;
      }

      id = R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.pinEditText;
      TextInputEditText pinEditText = ViewBindings.findChildViewById(rootView, id);
      if (pinEditText == null) {
        break missingId;
      }

      id = R.id.pinHelpAfterTextView;
      MaterialTextView pinHelpAfterTextView = ViewBindings.findChildViewById(rootView, id);
      if (pinHelpAfterTextView == null) {
        break missingId;
      }

      id = R.id.pinHelpBeforeTextView;
      MaterialTextView pinHelpBeforeTextView = ViewBindings.findChildViewById(rootView, id);
      if (pinHelpBeforeTextView == null) {
        break missingId;
      }

      id = R.id.pinHelpNavigationTextView;
      MaterialTextView pinHelpNavigationTextView = ViewBindings.findChildViewById(rootView, id);
      if (pinHelpNavigationTextView == null) {
        break missingId;
      }

      id = R.id.pinTextInputLayout;
      TextInputLayout pinTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (pinTextInputLayout == null) {
        break missingId;
      }

      id = R.id.ps4VersionGE7RadioButton;
      MaterialRadioButton ps4VersionGE7RadioButton = ViewBindings.findChildViewById(rootView, id);
      if (ps4VersionGE7RadioButton == null) {
        break missingId;
      }

      id = R.id.ps4VersionGE8RadioButton;
      MaterialRadioButton ps4VersionGE8RadioButton = ViewBindings.findChildViewById(rootView, id);
      if (ps4VersionGE8RadioButton == null) {
        break missingId;
      }

      id = R.id.ps4VersionLT7RadioButton;
      MaterialRadioButton ps4VersionLT7RadioButton = ViewBindings.findChildViewById(rootView, id);
      if (ps4VersionLT7RadioButton == null) {
        break missingId;
      }

      id = R.id.ps4VersionRadioGroup;
      RadioGroup ps4VersionRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (ps4VersionRadioGroup == null) {
        break missingId;
      }

      id = R.id.ps5RadioButton;
      MaterialRadioButton ps5RadioButton = ViewBindings.findChildViewById(rootView, id);
      if (ps5RadioButton == null) {
        break missingId;
      }

      id = R.id.psnAccountIdHelpGroup;
      // A missing Group breaks out just like a missing view, so it is as required as the widgets
      // it groups.
      Group psnAccountIdHelpGroup = ViewBindings.findChildViewById(rootView, id);
      if (psnAccountIdHelpGroup == null) {
        break missingId;
      }

      id = R.id.psnAccountIdHelpTextView;
      MaterialTextView psnAccountIdHelpTextView = ViewBindings.findChildViewById(rootView, id);
      if (psnAccountIdHelpTextView == null) {
        break missingId;
      }

      id = R.id.psnAccountIdHelpURLTextView;
      MaterialTextView psnAccountIdHelpURLTextView = ViewBindings.findChildViewById(rootView, id);
      if (psnAccountIdHelpURLTextView == null) {
        break missingId;
      }

      id = R.id.psnIdEditText;
      TextInputEditText psnIdEditText = ViewBindings.findChildViewById(rootView, id);
      if (psnIdEditText == null) {
        break missingId;
      }

      id = R.id.psnIdTextInputLayout;
      TextInputLayout psnIdTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (psnIdTextInputLayout == null) {
        break missingId;
      }

      id = R.id.registButton;
      MaterialButton registButton = ViewBindings.findChildViewById(rootView, id);
      if (registButton == null) {
        break missingId;
      }

      // The root is taken as the view for this id; a root of another type throws
      // ClassCastException before titleTextView is looked up.
      ScrollView rootLayout = (ScrollView) rootView;

      id = R.id.titleTextView;
      MaterialTextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups found a view; rootView and rootLayout are passed
      // the same object.
      return new ActivityRegistBinding((ScrollView) rootView, broadcastCheckBox, hostEditText,
          hostTextInputLayout, iconImageView, pinEditText, pinHelpAfterTextView,
          pinHelpBeforeTextView, pinHelpNavigationTextView, pinTextInputLayout,
          ps4VersionGE7RadioButton, ps4VersionGE8RadioButton, ps4VersionLT7RadioButton,
          ps4VersionRadioGroup, ps5RadioButton, psnAccountIdHelpGroup, psnAccountIdHelpTextView,
          psnAccountIdHelpURLTextView, psnIdEditText, psnIdTextInputLayout, registButton, rootLayout,
          titleTextView);
    }
    // Gives the error a readable name instead of a number, for example
    // "com.talrivan.chiaki:id/titleTextView".
    String missingId = rootView.getResources().getResourceName(id);
    // Uses NullPointerException, so code catching binding failures sees the same type as for a
    // null view dereference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
