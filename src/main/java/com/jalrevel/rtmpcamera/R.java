package com.jalrevel.rtmpcamera;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int brand_green = 2131034146;
        public static int brand_green_dark = 2131034147;
        public static int brand_green_soft = 2131034148;
        public static int brand_ink = 2131034149;
        public static int brand_line = 2131034150;
        public static int brand_muted = 2131034151;
        public static int brand_orange = 2131034152;
        public static int brand_orange_soft = 2131034153;
        public static int green = 2131034225;
        public static int muted = 2131034882;
        public static int panel = 2131034885;
        public static int red = 2131034894;
        public static int settings_background = 2131034901;
        public static int settings_muted = 2131034902;
        public static int settings_section = 2131034903;
        public static int settings_surface = 2131034904;
        public static int settings_switch_thumb = 2131034905;
        public static int settings_switch_track = 2131034906;
        public static int settings_text = 2131034907;
        public static int white = 2131034916;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
        public static int live_button_selector = 2131165361;
        public static int jalrevel_autolive_source = 2131165434;
        public static int settings_card = 2131165435;
        public static int settings_mode_option = 2131165436;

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
        public static int liveButtonSlot = 2131230959;
        public static int manualSettingsGroup = 2131230961;
        public static int modeAuto = 2131230989;
        public static int modeGroup = 2131230990;
        public static int modeHint = 2131230991;
        public static int modeManual = 2131230992;
        public static int modeOffline = 2131230993;
        public static int musicGuardStatusText = 2131231025;
        public static int offlineExportButton = 2131231041;
        public static int offlineModeEnabled = 2131231042;
        public static int offlineSection = 2131231043;
        public static int overlayInput = 2131231061;
        public static int overlayLayout = 2131231062;
        public static int overlayToggleButton = 2131231063;
        public static int overlayUrlInput = 2131231064;
        public static int overlayUrlLayout = 2131231065;
        public static int pairingStatusText = 2131231067;
        public static int qualityInput = 2131231084;
        public static int refreshConfigButton = 2131231088;
        public static int scanQrButton = 2131231101;
        public static int settingsButton = 2131231121;
        public static int settingsSubtitle = 2131231122;
        public static int statusText = 2131231151;
        public static int stream1Enabled = 2131231153;
        public static int stream2Enabled = 2131231154;
        public static int stream3Enabled = 2131231155;
        public static int streamButton = 2131231156;
        public static int switchCameraButton = 2131231160;
        public static int uiChrome = 2131231212;
        public static int uiHintText = 2131231213;
        public static int unpairButton = 2131231217;
        public static int updateButton = 2131231219;
        public static int updateStatusText = 2131231220;
        public static int uploadStatsText = 2131231221;
        public static int url2Input = 2131231222;
        public static int url2Layout = 2131231223;
        public static int url3Input = 2131231224;
        public static int url3Layout = 2131231225;
        public static int urlInput = 2131231226;
        public static int urlLayout = 2131231227;
        public static int versionText = 2131231229;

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
        public static int SettingsCard = 2131820885;
        public static int SettingsDivider = 2131820886;
        public static int SettingsHint = 2131820887;
        public static int SettingsModeOption = 2131820888;
        public static int SettingsOutlinedButton = 2131820889;
        public static int SettingsSectionTitle = 2131820890;
        public static int SettingsSwitch = 2131820891;
        public static int Theme_RtmpCamera = 2131821179;

        private style() {}
    }
}
