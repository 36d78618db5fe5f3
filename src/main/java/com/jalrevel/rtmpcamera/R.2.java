package com.jalrevel.rtmpcamera;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;

    public static int green = 2131034217;

    public static int muted = 2131034874;

    public static int panel = 2131034877;

    public static int red = 2131034886;

    public static int settings_background = 2131034893;

    public static int settings_muted = 2131034894;

    public static int settings_surface = 2131034895;

    public static int settings_text = 2131034896;

    public static int white = 2131034905;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 2131165350;

    public static int ic_launcher_foreground = 2131165351;

    public static int live_button_selector = 2131165361;

    public static int jalrevel_autolive_source = 2131165434;

    private drawable() {}
  }

  public static final class id {
    public static int assignmentInfoText = 2131230799;

    public static int audioInputInput = 2131230801;

    public static int audioInputLayout = 2131230802;

    public static int audioInputStatusText = 2131230803;

    public static int autoModeEnabled = 2131230808;

    public static int backButton = 2131230809;

    public static int batterySaverEnabled = 2131230812;

    public static int cameraPreview = 2131230819;

    public static int commentaryStatusText = 2131230837;

    public static int confirmationCodeText = 2131230840;

    public static int controlPanel = 2131230845;

    public static int copyLiveLinkButton = 2131230847;

    public static int dedicatedStartupButton = 2131230859;

    public static int dedicatedStartupStatus = 2131230860;

    public static int deviceApprovalStatus = 2131230868;

    public static int deviceConfigText = 2131230869;

    public static int deviceNameInput = 2131230870;

    public static int devicePairingButton = 2131230871;

    public static int doneButton = 2131230879;

    public static int liveButton = 2131230958;

    public static int manualSettingsGroup = 2131230960;

    public static int musicGuardStatusText = 2131231019;

    public static int overlayInput = 2131231052;

    public static int overlayLayout = 2131231053;

    public static int overlayToggleButton = 2131231054;

    public static int overlayUrlInput = 2131231055;

    public static int overlayUrlLayout = 2131231056;

    public static int pairingStatusText = 2131231058;

    public static int qualityInput = 2131231075;

    public static int refreshConfigButton = 2131231079;

    public static int scanQrButton = 2131231092;

    public static int settingsButton = 2131231112;

    public static int settingsSubtitle = 2131231113;

    public static int statusText = 2131231142;

    public static int stream1Enabled = 2131231144;

    public static int stream2Enabled = 2131231145;

    public static int stream3Enabled = 2131231146;

    public static int streamButton = 2131231147;

    public static int switchCameraButton = 2131231151;

    public static int unpairButton = 2131231206;

    public static int updateButton = 2131231208;

    public static int updateStatusText = 2131231209;

    public static int uploadStatsText = 2131231210;

    public static int url2Input = 2131231211;

    public static int url2Layout = 2131231212;

    public static int url3Input = 2131231213;

    public static int url3Layout = 2131231214;

    public static int urlInput = 2131231215;

    public static int urlLayout = 2131231216;

    public static int versionText = 2131231218;

    private id() {}
  }

  public static final class layout {
    public static int activity_device_pairing = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_settings = 2131427358;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_RtmpCamera = 2131821172;

    private style() {}
  }
}
