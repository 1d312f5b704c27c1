package io.github.sceneview.ar;

@SuppressWarnings("all")
public final class R {
  private R() {}

  public static final class string {
    public static int sceneview_excessive_motion_message = 2131624060;

    public static int sceneview_bad_state_message = 2131624057;

    public static int sceneview_insufficient_features_message = 2131624061;

    public static int sceneview_insufficient_light_message = 2131624063;

    public static int sceneview_insufficient_light_android_s_message = 2131624062;

    public static int sceneview_tap_on_surface = 2131624072;

    public static int sceneview_camera_unavailable_message = 2131624059;

    public static int sceneview_unknown_tracking_failure = 2131624073;

    public static int sceneview_camera_permission_required = 2131624058;

    public static int sceneview_plane_discovery_hint = 2131624067;

    public static int sceneview_plane_discovery_tip_move_slowly = 2131624069;

    public static int sceneview_plane_discovery_tip_lighting = 2131624068;

    public static int sceneview_plane_discovery_tip_texture = 2131624070;

    public static int sceneview_plane_discovery_tips_title = 2131624071;

    public static int sceneview_plane_discovery_help = 2131624066;

    public static int sceneview_plane_discovery_hand_animation = 2131624065;

    public static int sceneview_plane_discovery_got_it = 2131624064;

    private string() {}
  }

  public static final class drawable {
    public static int sceneview_fit_to_scan = 2131165359;

    private drawable() {}
  }
}
