package com.zalmemex.tvcore;

public final class R {
    public static final class id {
        public static final int action0 = 2131099648;
        public static final int action_divider = 2131099650;
        public static final int cancel_action = 2131099659;
        public static final int chronometer = 2131099661;
        public static final int end_padder = 2131099663;
        public static final int icon = 2131099668;
        public static final int info = 2131099697;
        public static final int line1 = 2131099700;
        public static final int line3 = 2131099701;
        public static final int media_actions = 2131099724;
        public static final int normal = 2131099730;
        public static final int status_bar_latest_event_content = 2131099759;
        public static final int text = 2131099762;
        public static final int text2 = 2131099763;
        public static final int time = 2131099764;
        public static final int title = 2131099765;
    }

    public static final class layout {
        public static final int notification_media_action = 2131230747;
        public static final int notification_media_cancel_action = 2131230748;
        public static final int notification_template_big_media = 2131230749;
        public static final int notification_template_big_media_narrow = 2131230751;
        public static final int notification_template_media = 2131230756;
        public static final int notification_template_part_chronometer = 2131230758;
        public static final int notification_template_part_time = 2131230759;
    }

    public static final class string {
        public static final int app_name = 2131427334;
        public static final int status_bar_notification_info_overflow = 2131427412;
    }

    public static final class drawable {
        public static final int notification_template_icon_bg = 2131034287;
    }

    public static final class dimen {
        public static final int notification_large_icon_height = 2130968593;
        public static final int notification_large_icon_width = 2130968594;
        public static final int notification_subtext_size = 2130968601;
    }

    public static final class color {
        public static final int primary_text_default_material_dark = 2130903172;
        public static final int ripple_material_light = 2130903175;
        public static final int secondary_text_default_material_dark = 2130903183;
        public static final int secondary_text_default_material_light = 2130903184;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131165184;
        public static final int status_bar_notification_info_maxnum = 2131165185;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130837504;
    }
}
