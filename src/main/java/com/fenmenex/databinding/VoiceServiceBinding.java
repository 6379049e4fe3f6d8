/*
 * Gives typed access to the seven required views of the voice_service layout, whose root is a
 * LinearLayout. Either inflate overload builds the tree and passes its root to bind. bind checks
 * the ids in a fixed order: audioLevelView, btnDel, btnEnter, btnKeyboard, btnRecord,
 * btnTranslate, layoutButtons. It stops at the first miss and throws with that id's resource name.
 * Otherwise the found views and the cast root go to the private constructor, and the object only
 * holds these references.
 */
package com.fenmenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenmenex.R;
import com.fenmenex.ui.AudioLevelBarsView;

public final class VoiceServiceBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it with its LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AudioLevelBarsView audioLevelView;

  @NonNull
  public final ImageButton btnDel;

  @NonNull
  public final ImageButton btnEnter;

  @NonNull
  public final ImageButton btnKeyboard;

  @NonNull
  public final ImageButton btnRecord;

  @NonNull
  public final ImageButton btnTranslate;

  @NonNull
  public final LinearLayout layoutButtons;

  /**
   * Private so instances exist only after bind has found every view; arguments follow field order.
   */
  private VoiceServiceBinding(@NonNull LinearLayout rootView,
      @NonNull AudioLevelBarsView audioLevelView, @NonNull ImageButton btnDel,
      @NonNull ImageButton btnEnter, @NonNull ImageButton btnKeyboard,
      @NonNull ImageButton btnRecord, @NonNull ImageButton btnTranslate,
      @NonNull LinearLayout layoutButtons) {
    this.rootView = rootView;
    this.audioLevelView = audioLevelView;
    this.btnDel = btnDel;
    this.btnEnter = btnEnter;
    this.btnKeyboard = btnKeyboard;
    this.btnRecord = btnRecord;
    this.btnTranslate = btnTranslate;
    this.layoutButtons = layoutButtons;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoiceServiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoiceServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root for bind to search. When
    // attachToParent is true, parent must be non-null because the root is then added to it below.
    View root = inflater.inflate(R.layout.voice_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoiceServiceBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported after the block.
    int id;
    // Each successful lookup keeps its view in a local. A null result breaks out with id naming
    // that view, and the remaining lookups are skipped.
    missingId: {
      id = R.id.audioLevelView;
      // The search covers the descendants of rootView, not rootView itself, and gives null when
      // the id is absent.
      AudioLevelBarsView audioLevelView = ViewBindings.findChildViewById(rootView, id);
      if (audioLevelView == null) {
        break missingId;
      }

      id = R.id.btnDel;
      ImageButton btnDel = ViewBindings.findChildViewById(rootView, id);
      if (btnDel == null) {
        break missingId;
      }

      id = R.id.btnEnter;
      ImageButton btnEnter = ViewBindings.findChildViewById(rootView, id);
      if (btnEnter == null) {
        break missingId;
      }

      id = R.id.btnKeyboard;
      ImageButton btnKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      ImageButton btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.btnTranslate;
      ImageButton btnTranslate = ViewBindings.findChildViewById(rootView, id);
      if (btnTranslate == null) {
        break missingId;
      }

      id = R.id.layout_buttons;
      LinearLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed. The cast throws ClassCastException if the
      // layout root is not a LinearLayout.
      return new VoiceServiceBinding((LinearLayout) rootView, audioLevelView, btnDel, btnEnter,
          btnKeyboard, btnRecord, btnTranslate, layoutButtons);
    }
    // Reports the first absent id in the order checked, e.g. "com.fenmenex:id/btnDel" if the
    // delete button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing keeps the invariant that every public field of a returned binding is non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
