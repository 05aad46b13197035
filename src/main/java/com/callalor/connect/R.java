package com.callalor.connect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int eric_evasion_logo = 2130968576;;
  }
  public static final class string {
    private string() {}

    public static int app_name = 2131230721;;
  }
  public static final class style {
    private style() {}

    public static int Theme_EricEvasionConnect = 2131296266;;
  }
}
