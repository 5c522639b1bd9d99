package com.pellanix.bongocat;

public final class R {
    public static final class xml {
        public static final int cat_gesture_service = 2130968576;
    }

    public static final class string {
        public static final int a11y_desc = 2130903040;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
    }

    public static final class drawable {
        public static final int bamen_icon = 2130771968;
        public static final int xiaoba = 2130771969;
        public static final int xiaoba_base = 2130771970;
        public static final int xiaoba_eye = 2130771971;
        public static final int xiaoba_icon_preview = 2130771972;
        public static final int xiaoba_preview = 2130771973;
        public static final int xiaoba_pupil = 2130771974;
    }
}
