package fr.veltatra.lesdefisdeleana;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_background = 0x7f020000;

    private color() {}
  }

  public static final class drawable {
    public static int eleana_logo = 0x7f040000;

    public static int launcher_foreground = 0x7f040001;

    public static int launcher_monochrome = 0x7f040002;

    public static int splash_emblem = 0x7f04000f;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090000;

    public static int external_cancel = 0x7f090001;

    public static int external_message = 0x7f090002;

    public static int external_open = 0x7f090003;

    public static int external_title = 0x7f090004;

    public static int external_unavailable = 0x7f090005;

    public static int load_error_message = 0x7f090006;

    public static int load_error_retry = 0x7f090007;

    public static int load_error_title = 0x7f090008;

    private string() {}
  }

  public static final class style {
    public static int Theme_Eleana = 0x7f0a0005;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0c0000;

    private xml() {}
  }
}
