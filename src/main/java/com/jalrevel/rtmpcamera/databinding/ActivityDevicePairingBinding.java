/*
 * Wraps the inflated device-pairing layout, holding typed references to its ScrollView root and
 * eight child views: text labels, a name input and buttons. Both inflate overloads build the view
 * tree from the layout resource and pass it to bind. bind looks up each child by id in a fixed
 * order and builds the instance only when every lookup succeeds. If a view is missing, bind throws
 * with the first missing id, so a caller either gets every field non-null or no binding at all.
 */
package com.jalrevel.rtmpcamera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.jalrevel.rtmpcamera.R;

public final class ActivityDevicePairingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final TextView confirmationCodeText;

  @NonNull
  public final TextView deviceConfigText;

  @NonNull
  public final TextInputEditText deviceNameInput;

  @NonNull
  public final TextView pairingStatusText;

  @NonNull
  public final MaterialButton refreshConfigButton;

  @NonNull
  public final MaterialButton scanQrButton;

  @NonNull
  public final MaterialButton unpairButton;

  /**
   * Private, so the only way to get an instance is bind, which calls this only after all eight
   * lookups have returned non-null views.
   */
  private ActivityDevicePairingBinding(@NonNull ScrollView rootView, @NonNull TextView backButton,
      @NonNull TextView confirmationCodeText, @NonNull TextView deviceConfigText,
      @NonNull TextInputEditText deviceNameInput, @NonNull TextView pairingStatusText,
      @NonNull MaterialButton refreshConfigButton, @NonNull MaterialButton scanQrButton,
      @NonNull MaterialButton unpairButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.confirmationCodeText = confirmationCodeText;
    this.deviceConfigText = deviceConfigText;
    this.deviceNameInput = deviceNameInput;
    this.pairingStatusText = pairingStatusText;
    this.refreshConfigButton = refreshConfigButton;
    this.scanQrButton = scanQrButton;
    this.unpairButton = unpairButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDevicePairingBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is not attached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDevicePairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; attaching is done below instead. The parent is
    // still passed so the inflater can derive layout params from it.
    View root = inflater.inflate(R.layout.activity_device_pairing, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDevicePairingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Each successful lookup moves on to the next id. A null result breaks out with id still set
    // to that view, so the code after the block reports exactly which one was absent.
    missingId: {
      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.confirmationCodeText;
      TextView confirmationCodeText = ViewBindings.findChildViewById(rootView, id);
      if (confirmationCodeText == null) {
        break missingId;
      }

      id = R.id.deviceConfigText;
      TextView deviceConfigText = ViewBindings.findChildViewById(rootView, id);
      if (deviceConfigText == null) {
        break missingId;
      }

      id = R.id.deviceNameInput;
      TextInputEditText deviceNameInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameInput == null) {
        break missingId;
      }

      id = R.id.pairingStatusText;
      TextView pairingStatusText = ViewBindings.findChildViewById(rootView, id);
      if (pairingStatusText == null) {
        break missingId;
      }

      id = R.id.refreshConfigButton;
      MaterialButton refreshConfigButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshConfigButton == null) {
        break missingId;
      }

      id = R.id.scanQrButton;
      MaterialButton scanQrButton = ViewBindings.findChildViewById(rootView, id);
      if (scanQrButton == null) {
        break missingId;
      }

      id = R.id.unpairButton;
      MaterialButton unpairButton = ViewBindings.findChildViewById(rootView, id);
      if (unpairButton == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ScrollView; any other root type would
      // throw ClassCastException here.
      return new ActivityDevicePairingBinding((ScrollView) rootView, backButton,
          confirmationCodeText, deviceConfigText, deviceNameInput, pairingStatusText,
          refreshConfigButton, scanQrButton, unpairButton);
    }
    // Converts the numeric id into its resource name. For example, if scanQrButton was the first
    // lookup to fail, the message names that id rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
