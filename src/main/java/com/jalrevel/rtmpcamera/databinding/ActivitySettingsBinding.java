/*
 * Binds the views of the activity_settings layout to typed, final fields, so callers can reach
 * each settings widget without their own lookups or casts. Control flows from the one-argument
 * inflate to the three-argument inflate, then to bind. bind finds every required id under the root
 * and passes the results to the private constructor. If a view is missing, bind throws instead of
 * building a partial binding. No mutable state is kept: every field is assigned once, and the root
 * view must be a LinearLayout.
 */
package com.jalrevel.rtmpcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalrevel.rtmpcamera.R;

/**
 * Holds references only; it does not own or create views. The views live in the hierarchy under
 * rootView and stay valid as long as that hierarchy is kept.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot. It is the exact view handed to bind, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is non-null because bind calls the constructor only after each lookup has
   * returned a view. No field is ever optional.
   */
  @NonNull
  public final AutoCompleteTextView audioInputInput;

  @NonNull
  public final TextInputLayout audioInputLayout;

  @NonNull
  public final TextView audioInputStatusText;

  @NonNull
  public final Switch autoModeEnabled;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final Switch batterySaverEnabled;

  @NonNull
  public final MaterialButton dedicatedStartupButton;

  @NonNull
  public final TextView dedicatedStartupStatus;

  @NonNull
  public final TextView deviceApprovalStatus;

  @NonNull
  public final MaterialButton devicePairingButton;

  @NonNull
  public final MaterialButton doneButton;

  @NonNull
  public final LinearLayout manualSettingsGroup;

  @NonNull
  public final RadioButton modeAuto;

  @NonNull
  public final RadioGroup modeGroup;

  @NonNull
  public final TextView modeHint;

  @NonNull
  public final RadioButton modeManual;

  @NonNull
  public final RadioButton modeOffline;

  @NonNull
  public final MaterialButton offlineExportButton;

  @NonNull
  public final Switch offlineModeEnabled;

  @NonNull
  public final LinearLayout offlineSection;

  @NonNull
  public final TextInputEditText overlayInput;

  @NonNull
  public final TextInputLayout overlayLayout;

  @NonNull
  public final AutoCompleteTextView qualityInput;

  @NonNull
  public final TextView settingsSubtitle;

  @NonNull
  public final CheckBox stream1Enabled;

  @NonNull
  public final CheckBox stream2Enabled;

  @NonNull
  public final CheckBox stream3Enabled;

  @NonNull
  public final MaterialButton updateButton;

  @NonNull
  public final TextView updateStatusText;

  @NonNull
  public final TextInputEditText url2Input;

  @NonNull
  public final TextInputEditText url3Input;

  @NonNull
  public final TextInputEditText urlInput;

  @NonNull
  public final TextInputLayout urlLayout;

  @NonNull
  public final TextView versionText;

  /**
   * Only bind calls this constructor, and arguments are matched by position. Several parameters
   * share a type: url2Input, url3Input, urlInput and overlayInput are all TextInputEditText.
   * Swapping two of them in bind's call would still compile but would silently wire the wrong
   * widget to a field.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull AutoCompleteTextView audioInputInput, @NonNull TextInputLayout audioInputLayout,
      @NonNull TextView audioInputStatusText, @NonNull Switch autoModeEnabled,
      @NonNull MaterialButton backButton, @NonNull Switch batterySaverEnabled,
      @NonNull MaterialButton dedicatedStartupButton, @NonNull TextView dedicatedStartupStatus,
      @NonNull TextView deviceApprovalStatus, @NonNull MaterialButton devicePairingButton,
      @NonNull MaterialButton doneButton, @NonNull LinearLayout manualSettingsGroup,
      @NonNull RadioButton modeAuto, @NonNull RadioGroup modeGroup, @NonNull TextView modeHint,
      @NonNull RadioButton modeManual, @NonNull RadioButton modeOffline,
      @NonNull MaterialButton offlineExportButton, @NonNull Switch offlineModeEnabled,
      @NonNull LinearLayout offlineSection, @NonNull TextInputEditText overlayInput,
      @NonNull TextInputLayout overlayLayout, @NonNull AutoCompleteTextView qualityInput,
      @NonNull TextView settingsSubtitle, @NonNull CheckBox stream1Enabled,
      @NonNull CheckBox stream2Enabled, @NonNull CheckBox stream3Enabled,
      @NonNull MaterialButton updateButton, @NonNull TextView updateStatusText,
      @NonNull TextInputEditText url2Input, @NonNull TextInputEditText url3Input,
      @NonNull TextInputEditText urlInput, @NonNull TextInputLayout urlLayout,
      @NonNull TextView versionText) {
    // One-to-one copies. Because each field is final, every field must be assigned here exactly
    // once for the class to compile.
    this.rootView = rootView;
    this.audioInputInput = audioInputInput;
    this.audioInputLayout = audioInputLayout;
    this.audioInputStatusText = audioInputStatusText;
    this.autoModeEnabled = autoModeEnabled;
    this.backButton = backButton;
    this.batterySaverEnabled = batterySaverEnabled;
    this.dedicatedStartupButton = dedicatedStartupButton;
    this.dedicatedStartupStatus = dedicatedStartupStatus;
    this.deviceApprovalStatus = deviceApprovalStatus;
    this.devicePairingButton = devicePairingButton;
    this.doneButton = doneButton;
    this.manualSettingsGroup = manualSettingsGroup;
    this.modeAuto = modeAuto;
    this.modeGroup = modeGroup;
    this.modeHint = modeHint;
    this.modeManual = modeManual;
    this.modeOffline = modeOffline;
    this.offlineExportButton = offlineExportButton;
    this.offlineModeEnabled = offlineModeEnabled;
    this.offlineSection = offlineSection;
    this.overlayInput = overlayInput;
    this.overlayLayout = overlayLayout;
    this.qualityInput = qualityInput;
    this.settingsSubtitle = settingsSubtitle;
    this.stream1Enabled = stream1Enabled;
    this.stream2Enabled = stream2Enabled;
    this.stream3Enabled = stream3Enabled;
    this.updateButton = updateButton;
    this.updateStatusText = updateStatusText;
    this.url2Input = url2Input;
    this.url3Input = url3Input;
    this.urlInput = urlInput;
    this.urlLayout = urlLayout;
    this.versionText = versionText;
  }

  /**
   * Narrows the ViewBinding return type from View to LinearLayout, so callers get the root's real
   * type without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the returned root is detached and no parent-specific layout
   * params are applied. The caller must place getRoot() into a window or container itself.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates without attaching and adds the root afterwards, so that bind works on the
   * layout's own root. If attachToParent is true while parent is null, parent.addView throws a
   * NullPointerException.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying parent even though attachToRoot is false lets the inflater build the root's layout
    // params from the parent's type. With true, inflate would return parent instead of the layout
    // root, and bind would look in the wrong place.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Adding the view here, after inflate, keeps root pointing at the LinearLayout rather than at
    // the container.
    if (attachToParent) {
      parent.addView(root);
    }
    // Can throw if the inflated layout lacks any of the required ids. This happens after the view
    // may already have been added to parent.
    return bind(root);
  }

  /**
   * Accepts any view whose descendants carry all the required ids. The cast to LinearLayout in the
   * return statement fails with a ClassCastException only after every lookup has passed.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // A labeled block: each failed lookup breaks out with id still holding the id that failed. The
    // code after the block runs only on failure, because success returns from inside. Lookups run
    // in the fixed order shown, so only the first missing id is reported even if several are
    // absent.
    missingId: {
      id = R.id.audioInputInput;
      // findChildViewById searches rootView's descendants and returns null when no view has the
      // id. The result is cast to the declared type by assignment, so a view with the right id but
      // the wrong class raises ClassCastException rather than taking the missing-id path.
      AutoCompleteTextView audioInputInput = ViewBindings.findChildViewById(rootView, id);
      if (audioInputInput == null) {
        break missingId;
      }

      id = R.id.audioInputLayout;
      TextInputLayout audioInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioInputLayout == null) {
        break missingId;
      }

      id = R.id.audioInputStatusText;
      TextView audioInputStatusText = ViewBindings.findChildViewById(rootView, id);
      if (audioInputStatusText == null) {
        break missingId;
      }

      id = R.id.autoModeEnabled;
      Switch autoModeEnabled = ViewBindings.findChildViewById(rootView, id);
      if (autoModeEnabled == null) {
        break missingId;
      }

      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.batterySaverEnabled;
      Switch batterySaverEnabled = ViewBindings.findChildViewById(rootView, id);
      if (batterySaverEnabled == null) {
        break missingId;
      }

      id = R.id.dedicatedStartupButton;
      MaterialButton dedicatedStartupButton = ViewBindings.findChildViewById(rootView, id);
      if (dedicatedStartupButton == null) {
        break missingId;
      }

      id = R.id.dedicatedStartupStatus;
      TextView dedicatedStartupStatus = ViewBindings.findChildViewById(rootView, id);
      if (dedicatedStartupStatus == null) {
        break missingId;
      }

      id = R.id.deviceApprovalStatus;
      TextView deviceApprovalStatus = ViewBindings.findChildViewById(rootView, id);
      if (deviceApprovalStatus == null) {
        break missingId;
      }

      id = R.id.devicePairingButton;
      MaterialButton devicePairingButton = ViewBindings.findChildViewById(rootView, id);
      if (devicePairingButton == null) {
        break missingId;
      }

      id = R.id.doneButton;
      MaterialButton doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.manualSettingsGroup;
      LinearLayout manualSettingsGroup = ViewBindings.findChildViewById(rootView, id);
      if (manualSettingsGroup == null) {
        break missingId;
      }

      id = R.id.modeAuto;
      RadioButton modeAuto = ViewBindings.findChildViewById(rootView, id);
      if (modeAuto == null) {
        break missingId;
      }

      id = R.id.modeGroup;
      RadioGroup modeGroup = ViewBindings.findChildViewById(rootView, id);
      if (modeGroup == null) {
        break missingId;
      }

      id = R.id.modeHint;
      TextView modeHint = ViewBindings.findChildViewById(rootView, id);
      if (modeHint == null) {
        break missingId;
      }

      id = R.id.modeManual;
      RadioButton modeManual = ViewBindings.findChildViewById(rootView, id);
      if (modeManual == null) {
        break missingId;
      }

      id = R.id.modeOffline;
      RadioButton modeOffline = ViewBindings.findChildViewById(rootView, id);
      if (modeOffline == null) {
        break missingId;
      }

      id = R.id.offlineExportButton;
      MaterialButton offlineExportButton = ViewBindings.findChildViewById(rootView, id);
      if (offlineExportButton == null) {
        break missingId;
      }

      id = R.id.offlineModeEnabled;
      Switch offlineModeEnabled = ViewBindings.findChildViewById(rootView, id);
      if (offlineModeEnabled == null) {
        break missingId;
      }

      id = R.id.offlineSection;
      LinearLayout offlineSection = ViewBindings.findChildViewById(rootView, id);
      if (offlineSection == null) {
        break missingId;
      }

      id = R.id.overlayInput;
      TextInputEditText overlayInput = ViewBindings.findChildViewById(rootView, id);
      if (overlayInput == null) {
        break missingId;
      }

      id = R.id.overlayLayout;
      TextInputLayout overlayLayout = ViewBindings.findChildViewById(rootView, id);
      if (overlayLayout == null) {
        break missingId;
      }

      id = R.id.qualityInput;
      AutoCompleteTextView qualityInput = ViewBindings.findChildViewById(rootView, id);
      if (qualityInput == null) {
        break missingId;
      }

      id = R.id.settingsSubtitle;
      TextView settingsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsSubtitle == null) {
        break missingId;
      }

      id = R.id.stream1Enabled;
      CheckBox stream1Enabled = ViewBindings.findChildViewById(rootView, id);
      if (stream1Enabled == null) {
        break missingId;
      }

      id = R.id.stream2Enabled;
      CheckBox stream2Enabled = ViewBindings.findChildViewById(rootView, id);
      if (stream2Enabled == null) {
        break missingId;
      }

      id = R.id.stream3Enabled;
      CheckBox stream3Enabled = ViewBindings.findChildViewById(rootView, id);
      if (stream3Enabled == null) {
        break missingId;
      }

      id = R.id.updateButton;
      MaterialButton updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.updateStatusText;
      TextView updateStatusText = ViewBindings.findChildViewById(rootView, id);
      if (updateStatusText == null) {
        break missingId;
      }

      id = R.id.url2Input;
      TextInputEditText url2Input = ViewBindings.findChildViewById(rootView, id);
      if (url2Input == null) {
        break missingId;
      }

      id = R.id.url3Input;
      TextInputEditText url3Input = ViewBindings.findChildViewById(rootView, id);
      if (url3Input == null) {
        break missingId;
      }

      // Example: if urlInput were absent, every lookup up to url3Input succeeds, id becomes
      // R.id.urlInput, this check breaks out, and the exception names that id.
      id = R.id.urlInput;
      TextInputEditText urlInput = ViewBindings.findChildViewById(rootView, id);
      if (urlInput == null) {
        break missingId;
      }

      id = R.id.urlLayout;
      TextInputLayout urlLayout = ViewBindings.findChildViewById(rootView, id);
      if (urlLayout == null) {
        break missingId;
      }

      // This is the last required lookup. Passing it means every id was found, and control reaches
      // the constructor call.
      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The order of arguments here must match the constructor's parameter order exactly, since
      // nothing checks it beyond the types.
      return new ActivitySettingsBinding((LinearLayout) rootView, audioInputInput, audioInputLayout,
          audioInputStatusText, autoModeEnabled, backButton, batterySaverEnabled,
          dedicatedStartupButton, dedicatedStartupStatus, deviceApprovalStatus,
          devicePairingButton, doneButton, manualSettingsGroup, modeAuto, modeGroup, modeHint,
          modeManual, modeOffline, offlineExportButton, offlineModeEnabled, offlineSection,
          overlayInput, overlayLayout, qualityInput, settingsSubtitle, stream1Enabled,
          stream2Enabled, stream3Enabled, updateButton, updateStatusText, url2Input, url3Input,
          urlInput, urlLayout, versionText);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name, so the error names the view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with the message "Missing required view with ID: " followed
    // by that name. It signals that the layout and this class have gone out of step, not a runtime
    // null from the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
