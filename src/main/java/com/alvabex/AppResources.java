/*
 * Holds integer resource identifiers in static nested classes, one class per resource type: color,
 * drawable, id, layout, mipmap, raw, string, style and xml. Nothing here computes anything. Each
 * holder has a private constructor, so the classes act as namespaces for their static fields
 * rather than as objects.
 */
package com.alvabex;

public final class AppResources {
    /**
     * The private constructor keeps the outer holder from being created; it only groups the nested
     * classes.
     */
    private AppResources() {
    }

    public static final class color {
        /**
         * These fields are static but not final, so they can be reassigned at run time. Code
         * reading them gets the value stored at the moment of the read, not a compile-time
         * constant inlined into the caller.
         */
        public static int ic_launcher_background = 0x7f05004e;
        public static int splash_bg = 0x7f05006d;

        private color() {
        }
    }

    public static final class drawable {
        public static int alram = 0x7f070052;
        public static int ic_launcher_foreground = 0x7f070079;
        public static int ic_launcher_foreground_inset = 0x7f07007a;
        public static int ic_launcher_gradient = 0x7f07007b;
        public static int ic_launcher_original = 0x7f07007c;
        public static int ic_launcher_wordmark = 0x7f07007d;
        public static int launch_background = 0x7f07007e;
        public static int notif_btn_outline = 0x7f07007f;
        public static int splash_empty = 0x7f070090;

        private drawable() {
        }
    }

    public static final class id {
        /**
         * These two view ids share the notif_stt_alert prefix with the single entry in the layout
         * holder below.
         */
        public static int notif_stt_alert_button = 0x7f0800ed;
        public static int notif_stt_alert_text = 0x7f0800ee;

        private id() {
        }
    }

    public static final class layout {
        public static int notif_stt_alert = 0x7f0b0027;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int launcher_icon = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 0x7f0d0004;

        private raw() {
        }
    }

    /**
     * The fields hold resource ids, not the strings themselves, so the text has to be looked up
     * through the platform's resource API.
     */
    public static final class string {
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0023;
        public static int gcm_defaultSenderId = 0x7f0e0046;
        public static int google_api_key = 0x7f0e0047;
        public static int google_app_id = 0x7f0e0048;
        public static int google_crash_reporting_api_key = 0x7f0e0049;
        public static int google_storage_bucket = 0x7f0e004a;
        public static int project_id = 0x7f0e007b;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0f00a2;
        public static int NormalTheme = 0x7f0f00a3;

        private style() {
        }
    }

    /**
     * Like every holder here, the xml class exposes only int ids and a private constructor.
     */
    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110002;

        private xml() {
        }
    }
}
