package com.solvivio.sixtyx;

/**
 * Resource IDs in this class are not compile-time constants. In switch statements, use
 * if-else instead.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f060046;
    public static int sixtyx_coral = 0x7f060063;
    public static int sixtyx_midnight_mint = 0x7f060064;
    public static int sixtyx_mint = 0x7f060065;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f0800ca;
    public static int ic_launcher_monochrome = 0x7f0800cb;
    public static int ic_studio_camera = 0x7f0800cc;
    public static int ic_studio_clock = 0x7f0800cd;
    public static int ic_studio_library = 0x7f0800ce;
    public static int ic_studio_play = 0x7f0800cf;
    public static int ic_studio_settings = 0x7f0800d0;
    public static int ic_studio_switch = 0x7f0800d1;
    public static int ic_studio_tune = 0x7f0800d2;

    private drawable() {}
  }

  public static final class font {
    public static int knewave = 0x7f090000;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int knewave_license = 0x7f100011;

    private raw() {}
  }

  public static final class string {
    public static int about_company = 0x7f11001b;
    public static int about_label = 0x7f11001c;
    public static int about_local_processing = 0x7f11001d;
    public static int about_title = 0x7f11001e;
    public static int about_version = 0x7f11001f;
    public static int app_name = 0x7f110023;
    public static int aspect_landscape = 0x7f110024;
    public static int aspect_portrait = 0x7f110025;
    public static int aspect_square = 0x7f110026;
    public static int back = 0x7f110027;
    public static int camera_start_capture_label = 0x7f11002f;
    public static int camera_stop_capture_label = 0x7f110030;
    public static int framing_crop = 0x7f11007c;
    public static int framing_fill = 0x7f11007d;
    public static int framing_fit = 0x7f11007e;
    public static int license_androidx = 0x7f110081;
    public static int license_coroutines = 0x7f110082;
    public static int license_kotlin = 0x7f110083;
    public static int licenses_title = 0x7f110084;
    public static int premium_label = 0x7f1100c9;
    public static int privacy_billing_body = 0x7f1100ca;
    public static int privacy_billing_title = 0x7f1100cb;
    public static int privacy_camera_notifications_body = 0x7f1100cc;
    public static int privacy_camera_notifications_title = 0x7f1100cd;
    public static int privacy_local_storage_body = 0x7f1100ce;
    public static int privacy_local_storage_title = 0x7f1100cf;
    public static int privacy_no_cloud_body = 0x7f1100d0;
    public static int privacy_no_cloud_title = 0x7f1100d1;
    public static int privacy_on_device_body = 0x7f1100d2;
    public static int privacy_on_device_title = 0x7f1100d3;
    public static int privacy_save_share_body = 0x7f1100d4;
    public static int privacy_save_share_title = 0x7f1100d5;
    public static int privacy_title = 0x7f1100d6;
    public static int privacy_verification_body = 0x7f1100d7;
    public static int privacy_verification_title = 0x7f1100d8;
    public static int resolution_1080p = 0x7f1100db;
    public static int resolution_720p = 0x7f1100dc;
    public static int settings_appearance = 0x7f1100df;
    public static int settings_apply_defaults = 0x7f1100e0;
    public static int settings_default_aspect = 0x7f1100e1;
    public static int settings_default_fps = 0x7f1100e2;
    public static int settings_default_framing = 0x7f1100e3;
    public static int settings_default_resolution = 0x7f1100e4;
    public static int settings_fps_value = 0x7f1100e5;
    public static int settings_title = 0x7f1100e6;
    public static int setup_audio_bitrate_help = 0x7f1100e7;
    public static int setup_canvas_help = 0x7f1100e8;
    public static int setup_capture_duration_help = 0x7f1100e9;
    public static int setup_custom_audio_bitrate_help = 0x7f1100ea;
    public static int setup_custom_canvas_help = 0x7f1100eb;
    public static int setup_custom_capture_help = 0x7f1100ec;
    public static int setup_custom_fps_help = 0x7f1100ed;
    public static int setup_custom_keyframe_help = 0x7f1100ee;
    public static int setup_custom_output_help = 0x7f1100ef;
    public static int setup_custom_video_bitrate_help = 0x7f1100f0;
    public static int setup_format_help = 0x7f1100f1;
    public static int setup_frame_rate_help = 0x7f1100f2;
    public static int setup_framing_help = 0x7f1100f3;
    public static int setup_height_help = 0x7f1100f4;
    public static int setup_interval_help = 0x7f1100f5;
    public static int setup_keyframe_help = 0x7f1100f6;
    public static int setup_output_duration_help = 0x7f1100f7;
    public static int setup_resolution_help = 0x7f1100f8;
    public static int setup_scenes_help = 0x7f1100f9;
    public static int setup_video_bitrate_help = 0x7f1100fa;
    public static int setup_video_length_help = 0x7f1100fb;
    public static int setup_width_help = 0x7f1100fc;
    public static int support_label = 0x7f110102;
    public static int support_subject = 0x7f110103;
    public static int theme_dark = 0x7f110107;
    public static int theme_light = 0x7f110108;
    public static int theme_system = 0x7f110109;
    public static int timelapse_help_back = 0x7f11010a;
    public static int timelapse_help_button = 0x7f11010b;
    public static int timelapse_help_contents = 0x7f11010c;
    public static int timelapse_help_encoding_body = 0x7f11010d;
    public static int timelapse_help_encoding_title = 0x7f11010e;
    public static int timelapse_help_example_body = 0x7f11010f;
    public static int timelapse_help_example_title = 0x7f110110;
    public static int timelapse_help_export_body = 0x7f110111;
    public static int timelapse_help_export_title = 0x7f110112;
    public static int timelapse_help_intro = 0x7f110113;
    public static int timelapse_help_picture_body = 0x7f110114;
    public static int timelapse_help_picture_title = 0x7f110115;
    public static int timelapse_help_prepare_body = 0x7f110116;
    public static int timelapse_help_prepare_title = 0x7f110117;
    public static int timelapse_help_record_body = 0x7f110118;
    public static int timelapse_help_record_title = 0x7f110119;
    public static int timelapse_help_review_body = 0x7f11011a;
    public static int timelapse_help_review_title = 0x7f11011b;
    public static int timelapse_help_timing_body = 0x7f11011c;
    public static int timelapse_help_timing_title = 0x7f11011d;
    public static int timelapse_help_tips_body = 0x7f11011e;
    public static int timelapse_help_tips_title = 0x7f11011f;
    public static int timelapse_help_title = 0x7f110120;

    private string() {}
  }

  public static final class style {
    public static int Theme_SixtyX = 0x7f12012d;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f140001;
    public static int provider_paths = 0x7f140002;

    private xml() {}
  }
}
