/*
 * Gives typed access to the on-screen controller layout: a ConstraintLayout root holding a d-pad,
 * two analog sticks, a touchpad, a nested ConstraintLayout, a Guideline and thirteen ButtonView
 * instances. inflate builds the tree from the fragment_controls layout and hands the root to bind,
 * which looks up each of the nineteen child views by id in a fixed order. Only when every lookup
 * succeeds does bind call the private constructor, so each public field is non-null for the
 * binding's lifetime. The first missing id instead aborts with a NullPointerException that names
 * that id.
 */
package com.talrivan.chiaki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrivan.chiaki.R;
import com.talrivan.chiaki.touchcontrols.AnalogStickView;
import com.talrivan.chiaki.touchcontrols.ButtonView;
import com.talrivan.chiaki.touchcontrols.DPadView;
import com.talrivan.chiaki.touchcontrols.TouchpadView;

public final class FragmentControlsBinding implements ViewBinding {
    /**
     * Kept private; callers reach it through getRoot, which returns it as a ConstraintLayout
     * rather than a plain View.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ButtonView boxButtonView;

    /**
     * A Guideline only positions other views and draws nothing, yet bind still requires it, so
     * removing it from the layout makes binding of the whole screen fail.
     */
    @NonNull
    public final Guideline centerGuideline;

    @NonNull
    public final ButtonView crossButtonView;

    @NonNull
    public final DPadView dpadView;

    /**
     * A nested layout; views placed inside it are still found by bind, because each lookup
     * searches through nested children, not just the root's direct ones.
     */
    @NonNull
    public final ConstraintLayout faceButtonsLayout;

    @NonNull
    public final ButtonView l1ButtonView;

    @NonNull
    public final ButtonView l2ButtonView;

    @NonNull
    public final ButtonView l3ButtonView;

    @NonNull
    public final AnalogStickView leftAnalogStickView;

    @NonNull
    public final ButtonView moonButtonView;

    @NonNull
    public final ButtonView optionsButtonView;

    @NonNull
    public final ButtonView psButtonView;

    @NonNull
    public final ButtonView pyramidButtonView;

    @NonNull
    public final ButtonView r1ButtonView;

    @NonNull
    public final ButtonView r2ButtonView;

    @NonNull
    public final ButtonView r3ButtonView;

    @NonNull
    public final AnalogStickView rightAnalogStickView;

    @NonNull
    public final ButtonView shareButtonView;

    @NonNull
    public final TouchpadView touchpadView;

    /**
     * Argument order must match the call at the end of bind; most parameters share the ButtonView
     * type, so swapping two would still compile and wire the wrong button to the field.
     */
    private FragmentControlsBinding(@NonNull ConstraintLayout rootView, @NonNull ButtonView boxButtonView,
            @NonNull Guideline centerGuideline, @NonNull ButtonView crossButtonView, @NonNull DPadView dpadView,
            @NonNull ConstraintLayout faceButtonsLayout, @NonNull ButtonView l1ButtonView,
            @NonNull ButtonView l2ButtonView, @NonNull ButtonView l3ButtonView,
            @NonNull AnalogStickView leftAnalogStickView, @NonNull ButtonView moonButtonView,
            @NonNull ButtonView optionsButtonView, @NonNull ButtonView psButtonView,
            @NonNull ButtonView pyramidButtonView, @NonNull ButtonView r1ButtonView, @NonNull ButtonView r2ButtonView,
            @NonNull ButtonView r3ButtonView, @NonNull AnalogStickView rightAnalogStickView,
            @NonNull ButtonView shareButtonView, @NonNull TouchpadView touchpadView) {
        this.rootView = rootView;
        this.boxButtonView = boxButtonView;
        this.centerGuideline = centerGuideline;
        this.crossButtonView = crossButtonView;
        this.dpadView = dpadView;
        this.faceButtonsLayout = faceButtonsLayout;
        this.l1ButtonView = l1ButtonView;
        this.l2ButtonView = l2ButtonView;
        this.l3ButtonView = l3ButtonView;
        this.leftAnalogStickView = leftAnalogStickView;
        this.moonButtonView = moonButtonView;
        this.optionsButtonView = optionsButtonView;
        this.psButtonView = psButtonView;
        this.pyramidButtonView = pyramidButtonView;
        this.r1ButtonView = r1ButtonView;
        this.r2ButtonView = r2ButtonView;
        this.r3ButtonView = r3ButtonView;
        this.rightAnalogStickView = rightAnalogStickView;
        this.shareButtonView = shareButtonView;
        this.touchpadView = touchpadView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentControlsBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root gets no layout params from a container and stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentControlsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The tree is inflated detached and attached by hand below; attachToParent true therefore
        // requires a non-null parent, or addView throws.
        View root = inflater.inflate(R.layout.fragment_controls, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentControlsBinding bind(@NonNull View rootView) {

        // Reassigned before every lookup so that, after a break, it still holds the id that
        // failed; the throw after the block reads it.
        int id;
        // A break leaves this labeled block and falls through to the throw, so reaching the return
        // inside means all nineteen lookups succeeded. For example, if the layout lacks dpadView,
        // the first three lookups succeed, the fourth breaks, and the message names the dpadView
        // resource.
        missingId: {
            id = R.id.boxButtonView;
            // findChildViewById takes its result type from the assignment, so a view that has this
            // id but another class fails here with ClassCastException rather than with the
            // missing-view message.
            ButtonView boxButtonView = ViewBindings.findChildViewById(rootView, id);
            if (boxButtonView == null) {
                break missingId;
            }

            id = R.id.centerGuideline;
            Guideline centerGuideline = ViewBindings.findChildViewById(rootView, id);
            if (centerGuideline == null) {
                break missingId;
            }

            id = R.id.crossButtonView;
            ButtonView crossButtonView = ViewBindings.findChildViewById(rootView, id);
            if (crossButtonView == null) {
                break missingId;
            }

            id = R.id.dpadView;
            DPadView dpadView = ViewBindings.findChildViewById(rootView, id);
            if (dpadView == null) {
                break missingId;
            }

            id = R.id.faceButtonsLayout;
            // Looked up like the other views even though it is a container; if it were dropped,
            // every later lookup would be skipped and only this id reported.
            ConstraintLayout faceButtonsLayout = ViewBindings.findChildViewById(rootView, id);
            if (faceButtonsLayout == null) {
                break missingId;
            }

            id = R.id.l1ButtonView;
            ButtonView l1ButtonView = ViewBindings.findChildViewById(rootView, id);
            if (l1ButtonView == null) {
                break missingId;
            }

            id = R.id.l2ButtonView;
            ButtonView l2ButtonView = ViewBindings.findChildViewById(rootView, id);
            if (l2ButtonView == null) {
                break missingId;
            }

            id = R.id.l3ButtonView;
            ButtonView l3ButtonView = ViewBindings.findChildViewById(rootView, id);
            if (l3ButtonView == null) {
                break missingId;
            }

            id = R.id.leftAnalogStickView;
            AnalogStickView leftAnalogStickView = ViewBindings.findChildViewById(rootView, id);
            if (leftAnalogStickView == null) {
                break missingId;
            }

            id = R.id.moonButtonView;
            ButtonView moonButtonView = ViewBindings.findChildViewById(rootView, id);
            if (moonButtonView == null) {
                break missingId;
            }

            id = R.id.optionsButtonView;
            ButtonView optionsButtonView = ViewBindings.findChildViewById(rootView, id);
            if (optionsButtonView == null) {
                break missingId;
            }

            id = R.id.psButtonView;
            ButtonView psButtonView = ViewBindings.findChildViewById(rootView, id);
            if (psButtonView == null) {
                break missingId;
            }

            id = R.id.pyramidButtonView;
            ButtonView pyramidButtonView = ViewBindings.findChildViewById(rootView, id);
            if (pyramidButtonView == null) {
                break missingId;
            }

            id = R.id.r1ButtonView;
            ButtonView r1ButtonView = ViewBindings.findChildViewById(rootView, id);
            if (r1ButtonView == null) {
                break missingId;
            }

            id = R.id.r2ButtonView;
            ButtonView r2ButtonView = ViewBindings.findChildViewById(rootView, id);
            if (r2ButtonView == null) {
                break missingId;
            }

            id = R.id.r3ButtonView;
            ButtonView r3ButtonView = ViewBindings.findChildViewById(rootView, id);
            if (r3ButtonView == null) {
                break missingId;
            }

            id = R.id.rightAnalogStickView;
            AnalogStickView rightAnalogStickView = ViewBindings.findChildViewById(rootView, id);
            if (rightAnalogStickView == null) {
                break missingId;
            }

            id = R.id.shareButtonView;
            ButtonView shareButtonView = ViewBindings.findChildViewById(rootView, id);
            if (shareButtonView == null) {
                break missingId;
            }

            id = R.id.touchpadView;
            TouchpadView touchpadView = ViewBindings.findChildViewById(rootView, id);
            if (touchpadView == null) {
                break missingId;
            }

            // The root itself is cast, not looked up, so a root that is not a ConstraintLayout
            // throws ClassCastException only after every child check has passed.
            return new FragmentControlsBinding((ConstraintLayout) rootView, boxButtonView, centerGuideline,
                    crossButtonView, dpadView, faceButtonsLayout, l1ButtonView, l2ButtonView, l3ButtonView,
                    leftAnalogStickView, moonButtonView, optionsButtonView, psButtonView, pyramidButtonView,
                    r1ButtonView, r2ButtonView, r3ButtonView, rightAnalogStickView, shareButtonView, touchpadView);
        }
        // getResourceName turns the numeric id into its full package:type/entry name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
