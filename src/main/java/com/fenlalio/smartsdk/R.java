package com.fenlalio.smartsdk;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131820580;

        private string() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131034160;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;

        private color() {
        }
    }
}
