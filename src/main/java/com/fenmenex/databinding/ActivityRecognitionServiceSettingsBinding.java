/*
 * Binds the three required views of the activity_recognition_service_settings layout into final
 * fields. inflate builds the tree and passes its root to bind. bind finds each child by id in the
 * order etApiKey, layoutModeChinese, modeSimpleChinese, then casts the root to CoordinatorLayout
 * and calls the private constructor. A missing child ends in an exception rather than an instance,
 * so every field of a returned binding is non-null.
 */
package com.fenmenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.fenmenex.R;

public final class ActivityRecognitionServiceSettingsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final EditText etApiKey;

  @NonNull
  public final LinearLayout layoutModeChinese;

  @NonNull
  public final MaterialSwitch modeSimpleChinese;

  /**
   * Private so that only bind, after checking each lookup, can create an instance.
   */
  private ActivityRecognitionServiceSettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull EditText etApiKey, @NonNull LinearLayout layoutModeChinese,
      @NonNull MaterialSwitch modeSimpleChinese) {
    this.rootView = rootView;
    this.etApiKey = etApiKey;
    this.layoutModeChinese = layoutModeChinese;
    this.modeSimpleChinese = modeSimpleChinese;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecognitionServiceSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form leaves the root detached, without layout params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecognitionServiceSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is false so the returned view is the layout root itself. If attachToParent
    // is true, the next lines add it to parent, which must then be non-null.
    View root = inflater.inflate(R.layout.activity_recognition_service_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecognitionServiceSettingsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported after the block.
    int id;
    missingId: {
      id = R.id.etApiKey;
      // The lookup searches rootView's descendants and gives null when none has the id, which
      // triggers the jump out of the block.
      EditText etApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etApiKey == null) {
        break missingId;
      }

      id = R.id.layout_mode_chinese;
      LinearLayout layoutModeChinese = ViewBindings.findChildViewById(rootView, id);
      if (layoutModeChinese == null) {
        break missingId;
      }

      id = R.id.mode_simple_chinese;
      MaterialSwitch modeSimpleChinese = ViewBindings.findChildViewById(rootView, id);
      if (modeSimpleChinese == null) {
        break missingId;
      }

      // Runs only after all three lookups succeed. The cast throws ClassCastException if the
      // layout root is not a CoordinatorLayout.
      return new ActivityRecognitionServiceSettingsBinding((CoordinatorLayout) rootView, etApiKey,
          layoutModeChinese, modeSimpleChinese);
    }
    // For example, a missing switch gives "Missing required view with ID:
    // com.fenmenex:id/mode_simple_chinese".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind never returns a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
