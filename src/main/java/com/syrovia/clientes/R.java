package com.syrovia.clientes;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int alpha_notification = 2130968578;
        public static int ic_like_add = 2130968579;
        public static int ic_like_saved = 2130968580;
        public static int ic_mode_ale = 2130968581;
        public static int ic_mode_dj = 2130968582;
        public static int ic_mode_ord = 2130968583;
        public static int ic_mode_r1 = 2130968584;
        public static int ic_mode_rep = 2130968585;
        public static int ic_notification = 2130968586;
        public static int music_dialog_background = 2130968587;
        public static int suena_icon = 2130968600;
        public static int suena_icon_vivid = 2130968601;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 2131230729;
        public static int google_api_key = 2131230730;
        public static int google_app_id = 2131230731;
        public static int project_id = 2131230732;
    }

    public static final class style {
        private style() {}
        public static int SuenaApp = 2131296256;
        public static int SuenaDialog = 2131296257;
        public static int SuenaDialogButton = 2131296258;
        public static int SuenaDialogText = 2131296259;
        public static int SuenaDialogTitle = 2131296260;
    }
}
