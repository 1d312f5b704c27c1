package ru.quarivel.floordemo;

@SuppressWarnings("all")
public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131623971;

    private string() {}
  }

  public static final class xml {
    public static int file_paths = 2131820544;

    public static int network_security_config = 2131820545;

    public static int site_backup_rules = 2131820546;

    public static int site_data_extraction_rules = 2131820547;

    private xml() {}
  }

  public static final class style {
    public static int Theme_AkroFloor = 2131689720;

    private style() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_phone_callback = 2131165293;

    public static int akro_garage_hero = 2131165263;

    public static int akro_welcome_generated = 2131165264;

    public static int quarivel_launcher_foreground = 2131165265;

    public static int quarivel_launcher_layer = 2131165266;

    public static int quarivel_mark = 2131165268;

    public static int quarivel_wordmark = 2131165269;

    public static int quarivel_logo_launcher = 2131165267;

    public static int render_catalog_coin250_black = 2131165307;

    public static int render_catalog_coin250_blue = 2131165308;

    public static int render_catalog_coin250_gray = 2131165309;

    public static int render_catalog_coinlock500_black = 2131165310;

    public static int render_catalog_coinlock500_color = 2131165311;

    public static int render_catalog_coinlock500_gray = 2131165312;

    public static int render_catalog_metal250_black = 2131165313;

    public static int render_catalog_metal250_color = 2131165314;

    public static int render_catalog_metal250_gray = 2131165315;

    public static int render_catalog_metal500_black = 2131165316;

    public static int render_catalog_metal500_color = 2131165317;

    public static int render_catalog_metal500_gray = 2131165318;

    public static int render_catalog_pix500_black = 2131165319;

    public static int render_catalog_pix500_color = 2131165320;

    public static int render_catalog_pix500_gray = 2131165321;

    public static int render_texture_coin500_black = 2131165323;

    public static int render_texture_coin500_blue = 2131165324;

    public static int render_texture_coin500_gray = 2131165325;

    public static int render_texture_coin500_red = 2131165326;

    public static int render_texture_coin500_yellow = 2131165327;

    public static int render_texture_metal500_black = 2131165334;

    public static int render_texture_metal500_blue = 2131165335;

    public static int render_texture_metal500_gray = 2131165336;

    public static int render_texture_metal500_red = 2131165337;

    public static int render_texture_metal500_yellow = 2131165338;

    public static int render_texture_clips_fallback = 2131165322;

    public static int render_texture_coin_black = 2131165328;

    public static int render_texture_coin_blue_top = 2131165329;

    public static int render_texture_coin_gray = 2131165330;

    public static int render_texture_coin_red = 2131165331;

    public static int render_texture_coin_yellow = 2131165332;

    public static int render_texture_drops_top = 2131165333;

    public static int render_texture_metal_black = 2131165339;

    public static int render_texture_metal_blue = 2131165340;

    public static int render_texture_metal_gray = 2131165341;

    public static int render_texture_metal_red = 2131165342;

    public static int render_texture_metal_yellow = 2131165343;

    public static int render_texture_pix_black = 2131165344;

    public static int render_texture_pix_blue = 2131165345;

    public static int render_texture_pix_gray = 2131165346;

    public static int render_texture_pix_red = 2131165347;

    public static int render_texture_pix_yellow = 2131165348;

    public static int room_garage = 2131165351;

    public static int room_gym = 2131165352;

    public static int room_carwash = 2131165349;

    public static int room_ice = 2131165353;

    public static int room_detailing = 2131165350;

    public static int room_warehouse = 2131165358;

    public static int room_technical = 2131165357;

    public static int room_service = 2131165356;

    public static int room_production = 2131165355;

    public static int room_other = 2131165354;

    public static int catalog_coin_gray = 2131165279;

    public static int catalog_coin_lock_gray = 2131165280;

    public static int catalog_drops_gray = 2131165281;

    public static int catalog_drops_lock_color = 2131165282;

    public static int catalog_metal_gray = 2131165284;

    public static int catalog_metal_250_black = 2131165283;

    public static int catalog_metal_lock_color = 2131165285;

    public static int catalog_pix_gray = 2131165286;

    public static int catalog_clips_lock = 2131165278;

    private drawable() {}
  }
}
