package com.calleren.setlog;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 0x7f0700b5;
    public static int ic_notification = 0x7f0700b6;
  }
  public static final class font {
    private font() {}
    public static int plex_kr_bold = 0x7f080000;
    public static int plex_kr_medium = 0x7f080001;
    public static int plex_kr_regular = 0x7f080002;
    public static int plex_mono_medium = 0x7f080003;
  }
  public static final class layout {
    private layout() {}
    public static int player = 0x7f0c002f;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f0f001e;
  }
  public static final class style {
    private style() {}
    public static int Theme_Setlog = 0x7f10012d;
  }
}
