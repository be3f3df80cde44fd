package shop.vybz.market;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f05001a;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_visibility = 0x7f070077;

    public static int ic_visibility_off = 0x7f070078;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f0005;

    public static int default_web_client_id = 0x7f0f0033;

    public static int gcm_defaultSenderId = 0x7f0f007a;

    public static int google_api_key = 0x7f0f007b;

    public static int google_app_id = 0x7f0f007c;

    public static int google_crash_reporting_api_key = 0x7f0f007d;

    public static int google_storage_bucket = 0x7f0f007e;

    public static int project_id = 0x7f0f00c4;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f100030;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    public static int file_paths = 0x7f120002;
  }
}
