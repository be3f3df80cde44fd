package shop.vybz.market;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "shop.vybz.market";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "0.13.0";
  public static final String API_BASE_URL = "https://app-host.example/";
  public static final String SUPABASE_URL = "https://data-project.example/";
  public static final String SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
  public static final String STOREFRONT_URL = "https://app-host.example";
}
