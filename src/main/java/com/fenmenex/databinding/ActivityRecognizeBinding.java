/*
 * Gives typed access to the four required views of the activity_recognize layout, whose root is a
 * LinearLayout. inflate creates the tree and calls bind. bind looks up btnCancel, btnModeAuto,
 * btnRecord and processingBar by id in that order and stops at the first one absent. If all are
 * found, it wraps them together with the root cast to LinearLayout.
 */
package com.fenmenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenmenex.R;

public final class ActivityRecognizeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnCancel;

  @NonNull
  public final ImageButton btnModeAuto;

  @NonNull
  public final ImageButton btnRecord;

  @NonNull
  public final ProgressBar processingBar;

  /**
   * Reachable only through bind, so every argument has already been checked for null.
   */
  private ActivityRecognizeBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnCancel,
      @NonNull ImageButton btnModeAuto, @NonNull ImageButton btnRecord,
      @NonNull ProgressBar processingBar) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnModeAuto = btnModeAuto;
    this.btnRecord = btnRecord;
    this.processingBar = processingBar;
  }

  /**
   * Returns the root as a LinearLayout, so callers get the narrower type without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecognizeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root keeps no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecognizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached so that bind always receives the layout root, even when it is
    // then attached to parent on the next lines.
    View root = inflater.inflate(R.layout.activity_recognize, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecognizeBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported after the block.
    int id;
    missingId: {
      id = R.id.btnCancel;
      // Each lookup searches below rootView and yields null if no descendant carries the id.
      ImageButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnModeAuto;
      ImageButton btnModeAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnModeAuto == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      ImageButton btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.processing_bar;
      ProgressBar processingBar = ViewBindings.findChildViewById(rootView, id);
      if (processingBar == null) {
        break missingId;
      }

      // Reached only after all four views are found. The cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ActivityRecognizeBinding((LinearLayout) rootView, btnCancel, btnModeAuto,
          btnRecord, processingBar);
    }
    // Names only the first absent view in the order checked above, e.g.
    // "com.fenmenex:id/processing_bar".
    String missingId = rootView.getResources().getResourceName(id);
    // An exception instead of a null return keeps callers from ever receiving a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
