package com.baidu.paddle.lite.ocr;

public final class R {

    private R() {
    }

    public static final class array {
        public static final int cpu_power_mode_entries = 2130771968;
        public static final int cpu_power_mode_values = 2130771969;
        public static final int cpu_thread_num_entries = 2130771970;
        public static final int cpu_thread_num_values = 2130771971;
        public static final int image_name_entries = 2130771972;
        public static final int image_name_values = 2130771973;
        public static final int input_color_format_entries = 2130771974;
        public static final int input_color_format_values = 2130771975;

        private array() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2130837504;
        public static final int colorPrimary = 2130837505;
        public static final int colorPrimaryDark = 2130837506;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2130903041;
        public static final int ic_launcher_foreground = 2130903042;

        private drawable() {
        }
    }

    public static final class id {
        public static final int iv_input_image = 2130968576;
        public static final int tv_inference_time = 2130968577;
        public static final int tv_input_setting = 2130968578;
        public static final int tv_model_img_status = 2130968579;
        public static final int tv_output_result = 2130968580;
        public static final int v_input_info = 2130968581;
        public static final int v_output_info = 2130968582;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131034112;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131099648;
        public static final int ic_launcher_round = 2131099649;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int CHOOSE_PRE_INSTALLED_MODEL_KEY = 2131165184;
        public static final int CPU_POWER_MODE_DEFAULT = 2131165185;
        public static final int CPU_POWER_MODE_KEY = 2131165186;
        public static final int CPU_THREAD_NUM_DEFAULT = 2131165187;
        public static final int CPU_THREAD_NUM_KEY = 2131165188;
        public static final int ENABLE_CUSTOM_SETTINGS_KEY = 2131165189;
        public static final int IMAGE_PATH_DEFAULT = 2131165190;
        public static final int IMAGE_PATH_KEY = 2131165191;
        public static final int INPUT_COLOR_FORMAT_DEFAULT = 2131165192;
        public static final int INPUT_COLOR_FORMAT_KEY = 2131165193;
        public static final int INPUT_MEAN_DEFAULT = 2131165194;
        public static final int INPUT_MEAN_KEY = 2131165195;
        public static final int INPUT_SHAPE_DEFAULT = 2131165196;
        public static final int INPUT_SHAPE_KEY = 2131165197;
        public static final int INPUT_STD_DEFAULT = 2131165198;
        public static final int INPUT_STD_KEY = 2131165199;
        public static final int LABEL_PATH_DEFAULT = 2131165200;
        public static final int LABEL_PATH_KEY = 2131165201;
        public static final int MODEL_PATH_DEFAULT = 2131165202;
        public static final int MODEL_PATH_KEY = 2131165203;
        public static final int SCORE_THRESHOLD_DEFAULT = 2131165204;
        public static final int SCORE_THRESHOLD_KEY = 2131165205;
        public static final int app_name = 2131165206;

        private string() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2131230720;
        public static final int settings = 2131230721;

        private xml() {
        }
    }
}
