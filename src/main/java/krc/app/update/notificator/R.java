package krc.app.update.notificator;

public final class R {

    public final static class style {
        public final static int AppBaseTheme = 2131492864;
        public final static int AppTheme = 2131492865;
        public final static int Widget_Compat_NotificationActionContainer = 2131492878;
        public final static int Widget_Compat_NotificationActionText = 2131492879;
        public final static int TextAppearance_Compat_Notification_Title = 2131492876;
        public final static int TextAppearance_Compat_Notification_Info = 2131492869;
        public final static int TextAppearance_Compat_Notification_Time = 2131492874;
        public final static int TextAppearance_Compat_Notification_Line2 = 2131492871;
        public final static int TextAppearance_Compat_Notification = 2131492868;
    }

    public final static class string {
        public final static int status_bar_notification_info_overflow = 2131427412;
        public final static int title_software_update_available = 2131427423;
        public final static int insufficient_space_title;
        public final static int title_error;
        public final static int insufficient_space_message;
        public final static int unhandled_error_message;
        public final static int text_external_storage_unavailable = 2131427421;

        static {
        	insufficient_space_title = 2131427386;
        	title_error = 2131427422;
        	insufficient_space_message = 2131427385;
        	unhandled_error_message = 2131427425;
        }        
    }

    public final static class layout {
        public final static int notification_template_part_time = 2131230759;
        public final static int notification_template_custom_big = 2131230753;
        public final static int notification_template_part_chronometer = 2131230758;
        public final static int notification_action = 2131230745;
        public final static int notification_template_icon_group = 2131230754;
        public final static int notification_action_tombstone = 2131230746;
    }

    public final static class id {
        public final static int right_side = 2131099735;
        public final static int text2 = 2131099763;
        public final static int blocking = 2131099655;
        public final static int notification_main_column_container = 2131099733;
        public final static int icon = 2131099668;
        public final static int action_container = 2131099649;
        public final static int notification_main_column = 2131099732;
        public final static int time = 2131099764;
        public final static int text = 2131099762;
        public final static int right_icon = 2131099734;
        public final static int actions = 2131099653;
        public final static int chronometer = 2131099661;
        public final static int line3 = 2131099701;
        public final static int line1 = 2131099700;
        public final static int notification_background = 2131099731;
        public final static int icon_group = 2131099669;
        public final static int action_divider = 2131099650;
        public final static int action_image = 2131099651;
        public final static int title = 2131099765;
        public final static int info = 2131099697;
        public final static int action_text = 2131099652;
        public final static int async = 2131099654;
        public final static int forever = 2131099666;
        public final static int italic = 2131099698;
        public final static int normal = 2131099730;

    }

    public final static class drawable {
        public final static int ic_launcher = 2131034273;
        public final static int notification_bg_low_pressed = 2131034283;
        public final static int notification_action_background = 2131034279;
        public final static int notify_panel_notification_icon_bg = 2131034290;
        public final static int notification_template_icon_bg = 2131034287;
        public final static int notification_bg_normal = 2131034284;
        public final static int notification_icon_background = 2131034286;
        public final static int notification_bg_low_normal = 2131034282;
        public final static int notification_bg_normal_pressed = 2131034285;
        public final static int notification_bg_low = 2131034281;
        public final static int notification_bg = 2131034280;
        public final static int notification_tile_bg = 2131034289;
        public final static int notification_template_icon_low_bg = 2131034288;
    }

    public final static class dimen {
        public final static int notification_large_icon_height = 2130968593;
        public final static int notification_subtext_size = 2130968601;
        public final static int compat_button_padding_horizontal_material = 2130968580;
        public final static int notification_media_narrow_margin = 2130968596;
        public final static int notification_top_pad = 2130968602;
        public final static int notification_right_icon_size = 2130968597;
        public final static int notification_small_icon_background_padding = 2130968599;
        public final static int notification_small_icon_size_as_large = 2130968600;
        public final static int notification_big_circle_margin = 2130968591;
        public final static int notification_top_pad_large_text = 2130968603;
        public final static int notification_large_icon_width = 2130968594;
        public final static int notification_content_margin_start = 2130968592;
        public final static int compat_control_corner_material = 2130968582;
        public final static int notification_main_column_padding_top = 2130968595;
        public final static int compat_button_padding_vertical_material = 2130968581;
        public final static int notification_right_side_padding_top = 2130968598;
        public final static int compat_button_inset_horizontal_material = 2130968578;
        public final static int notification_action_icon_size = 2130968589;
        public final static int compat_button_inset_vertical_material = 2130968579;
        public final static int notification_action_text_size = 2130968590;
    }

    public final static class color {
        public final static int notification_icon_bg_color = 2130903154;
        public final static int ripple_material_light = 2130903175;
        public final static int secondary_text_default_material_light = 2130903184;
        public final static int notification_action_color_filter = 2130903153;
    }

    public final static class integer {
        public final static int status_bar_notification_info_maxnum = 2131165185;
    }

    public final static class styleable {

        public final static int[] FontFamily = new int[] {
            R.attr.fontProviderAuthority,
            R.attr.fontProviderCerts,
            R.attr.fontProviderFetchStrategy,
            R.attr.fontProviderFetchTimeout,
            R.attr.fontProviderPackage,
            R.attr.fontProviderQuery
        };
        public final static int FontFamily_fontProviderAuthority = 0;
        public final static int FontFamily_fontProviderCerts = 1;
        public final static int FontFamily_fontProviderFetchStrategy = 2;
        public final static int FontFamily_fontProviderFetchTimeout = 3;
        public final static int FontFamily_fontProviderPackage = 4;
        public final static int FontFamily_fontProviderQuery = 5;

        public final static int[] FontFamilyFont = new int[] {
            R.attr.font,
            R.attr.fontStyle,
            R.attr.fontWeight
        };
        public final static int FontFamilyFont_font = 0;
        public final static int FontFamilyFont_fontStyle = 1;
        public final static int FontFamilyFont_fontWeight = 2;
    }
    
    public final static class bool {
    	public final static int abc_action_bar_embed_tabs = 2130837504;
    }
    
    public final static class xml {
    	public final static int provider_paths = 2131623936;
    }

    public final static class attr {
    	public final static int fontProviderAuthority = 2130771974;
    	public final static int font = 2130771973;
    	public final static int fontStyle = 2130771980;
    	public final static int fontProviderQuery = 2130771979;
    	public final static int fontProviderCerts = 2130771975;
    	public final static int fontProviderFetchStrategy = 2130771976;
    	public final static int fontProviderFetchTimeout = 2130771977;
    	public final static int fontWeight = 2130771981;
    	public final static int fontProviderPackage = 2130771978;
    }
}
