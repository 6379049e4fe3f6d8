/*
 * Gives typed, direct access to the views of the activity_main layout so callers need no repeated
 * id lookups. Either inflate overload builds the tree from that layout and passes its root to
 * bind. bind looks up each required child by id, casts the root to CoordinatorLayout and hands
 * everything to the private constructor. The resulting object only stores references and never
 * changes the views. bind also works on a tree inflated elsewhere, as long as its root is a
 * CoordinatorLayout and all thirteen child ids are present.
 */
package com.fenmenex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.fenmenex.R;
import com.fenmenex.ui.AudioLevelBarsView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed only through getRoot to satisfy the
   * ViewBinding interface.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each public field is assigned once in the constructor from a lookup that bind has already
   * checked, so none is null once an instance exists.
   */
  @NonNull
  public final AudioLevelBarsView audioLevelView;

  @NonNull
  public final ImageButton btnInfo;

  @NonNull
  public final ImageButton btnRecord;

  @NonNull
  public final EditText etApiKey;

  @NonNull
  public final FloatingActionButton fabCopy;

  @NonNull
  public final LinearLayout layoutModeChinese;

  @NonNull
  public final LinearLayout layoutTts;

  @NonNull
  public final MaterialSwitch modeAppend;

  @NonNull
  public final MaterialSwitch modeSimpleChinese;

  @NonNull
  public final MaterialSwitch modeTranslate;

  @NonNull
  public final MaterialSwitch modeTts;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final EditText tvResult;

  /**
   * Private, so instances come only from bind, the one place that ensures every argument was
   * found; arguments follow field order.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AudioLevelBarsView audioLevelView, @NonNull ImageButton btnInfo,
      @NonNull ImageButton btnRecord, @NonNull EditText etApiKey,
      @NonNull FloatingActionButton fabCopy, @NonNull LinearLayout layoutModeChinese,
      @NonNull LinearLayout layoutTts, @NonNull MaterialSwitch modeAppend,
      @NonNull MaterialSwitch modeSimpleChinese, @NonNull MaterialSwitch modeTranslate,
      @NonNull MaterialSwitch modeTts, @NonNull ScrollView scrollView, @NonNull EditText tvResult) {
    this.rootView = rootView;
    this.audioLevelView = audioLevelView;
    this.btnInfo = btnInfo;
    this.btnRecord = btnRecord;
    this.etApiKey = etApiKey;
    this.fabCopy = fabCopy;
    this.layoutModeChinese = layoutModeChinese;
    this.layoutTts = layoutTts;
    this.modeAppend = modeAppend;
    this.modeSimpleChinese = modeSimpleChinese;
    this.modeTranslate = modeTranslate;
    this.modeTts = modeTts;
    this.scrollView = scrollView;
    this.tvResult = tvResult;
  }

  /**
   * The covariant CoordinatorLayout return type lets callers use the root's own type without a
   * cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the call returns the layout's own root rather than the
    // parent; when a parent is given it still supplies layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done separately. When attachToParent is true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Keeps each found view in a local. The labeled block lets any miss skip the constructor and go
   * straight to the error path, with id still holding the failed lookup.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported after the block.
    int id;
    missingId: {
      id = R.id.audioLevelView;
      // The search runs below rootView, so a match on rootView's own id does not count.
      AudioLevelBarsView audioLevelView = ViewBindings.findChildViewById(rootView, id);
      if (audioLevelView == null) {
        break missingId;
      }

      id = R.id.btnInfo;
      ImageButton btnInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnInfo == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      ImageButton btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.etApiKey;
      EditText etApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etApiKey == null) {
        break missingId;
      }

      id = R.id.fabCopy;
      FloatingActionButton fabCopy = ViewBindings.findChildViewById(rootView, id);
      if (fabCopy == null) {
        break missingId;
      }

      id = R.id.layout_mode_chinese;
      LinearLayout layoutModeChinese = ViewBindings.findChildViewById(rootView, id);
      if (layoutModeChinese == null) {
        break missingId;
      }

      id = R.id.layout_tts;
      LinearLayout layoutTts = ViewBindings.findChildViewById(rootView, id);
      if (layoutTts == null) {
        break missingId;
      }

      id = R.id.mode_append;
      MaterialSwitch modeAppend = ViewBindings.findChildViewById(rootView, id);
      if (modeAppend == null) {
        break missingId;
      }

      id = R.id.mode_simple_chinese;
      MaterialSwitch modeSimpleChinese = ViewBindings.findChildViewById(rootView, id);
      if (modeSimpleChinese == null) {
        break missingId;
      }

      id = R.id.mode_translate;
      MaterialSwitch modeTranslate = ViewBindings.findChildViewById(rootView, id);
      if (modeTranslate == null) {
        break missingId;
      }

      id = R.id.mode_tts;
      MaterialSwitch modeTts = ViewBindings.findChildViewById(rootView, id);
      if (modeTts == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvResult;
      EditText tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed. The cast throws ClassCastException if the
      // layout root is not a CoordinatorLayout.
      return new ActivityMainBinding((CoordinatorLayout) rootView, audioLevelView, btnInfo,
          btnRecord, etApiKey, fabCopy, layoutModeChinese, layoutTts, modeAppend,
          modeSimpleChinese, modeTranslate, modeTts, scrollView, tvResult);
    }
    // getResourceName gives the full name, e.g. "com.fenmenex:id/tvResult". Lookups run in
    // field order, so if both btnInfo and tvResult are absent, only btnInfo is reported.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never get a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
