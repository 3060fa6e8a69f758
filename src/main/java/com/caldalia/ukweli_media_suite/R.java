package com.caldalia.ukweli_media_suite;

/**
 * Resource ID constants.
 */
public final class R {

    /**
     * Holder classes only; the private constructors prevent instances.
     */
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        /**
         * These values must equal the IDs in the packaged resource table. UkweliWidgetProvider
         * passes the layout and view IDs below to RemoteViews, so a mismatch breaks the widget.
         */
        public static int launch_background = 0x7f070081;
        public static int ukweli_widget_bg = 0x7f070092;
    }

    public static final class id {
        private id() {
        }

        public static int widget_icon = 0x7f0800f0;
        public static int widget_next_btn = 0x7f0800f1;
        public static int widget_play_btn = 0x7f0800f2;
        public static int widget_prev_btn = 0x7f0800f3;
        public static int widget_root = 0x7f0800f4;
        public static int widget_subtitle = 0x7f0800f5;
        public static int widget_title = 0x7f0800f6;
    }

    public static final class layout {
        private layout() {
        }

        public static int ukweli_media_widget = 0x7f0b0046;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 0x7f0f00a2;
        public static int NormalTheme = 0x7f0f00a3;
    }

    public static final class xml {
        private xml() {
        }

        public static int ukweli_widget_info = 0x7f110002;
    }
}
