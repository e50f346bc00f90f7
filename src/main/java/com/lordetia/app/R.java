package com.lordetia.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050044;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070072;
    public static int ic_launcher_mark = 0x7f070073;
    public static int quavelia_splash = 0x7f070081;
  }

  public static final class id {
    private id() {}

    public static int log = 0x7f080076;
    public static int password = 0x7f080084;
    public static int connect = 0x7f080054;
    public static int server = 0x7f08009b;
    public static int status = 0x7f0800a7;
    public static int username = 0x7f0800c7;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
    public static int activity_splash = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
    public static int gcm_defaultSenderId = 0x7f0e003a;
    public static int google_api_key = 0x7f0e003b;
    public static int google_app_id = 0x7f0e003c;
    public static int google_crash_reporting_api_key = 0x7f0e003d;
    public static int google_storage_bucket = 0x7f0e003e;
    public static int project_id = 0x7f0e003f;
    public static int vpn_channel_name = 0x7f0e0042;
    public static int vpn_notification_title = 0x7f0e0043;
  }

  public static final class style {
    private style() {}

    public static int Theme_AnyConnect = 0x7f0f00f4;
    public static int Theme_Quavelia_Splash = 0x7f0f010c;
  }
}
