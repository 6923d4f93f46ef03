package com.tordetra.pro;

/**
 * Android resource IDs of the app.
 */
public final class R {
  private R() {
  }

  public static final class xml {
    private xml() {
    }

    public static int file_paths = 2131492864;
    public static int network_security_config = 2131492865;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131230720;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher = 2130968582;
    public static int ic_launcher_foreground = 2130968583;
    public static int logo_full = 2130968584;
    public static int logo_wordmark = 2130968585;
  }

  public static final class color {
    private color() {
    }

    public static int brand_coral = 2130837506;
    public static int brand_cream = 2130837507;
    public static int brand_ink = 2130837508;
    public static int brand_violet = 2130837509;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_TordeTra = 2131361801;
  }
}
