package cz.selrador.nsremote;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_bg=0x7f010000;

    public static int ic_stat=0x7f010001;

    public static int ns_logo=0x7f010002;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f020000;

    public static int ic_launcher_fg=0x7f020001;

    public static int ic_launcher_mono=0x7f020002;

    private mipmap() {}
  }

  public static final class string {
    public static int a11y_desc=0x7f030000;

    public static int a11y_label=0x7f030001;

    public static int a11y_summary=0x7f030002;

    public static int app_name=0x7f030003;

    private string() {}
  }

  public static final class style {
    public static int Theme_NSRemote=0x7f040000;

    private style() {}
  }

  public static final class xml {
    public static int accessibility_service=0x7f050000;

    public static int data_extraction=0x7f050001;

    public static int network_security_config=0x7f050002;

    private xml() {}
  }
}
