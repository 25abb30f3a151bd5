package bg.galtavan.shell;

final class BuildConfig {
  static final String APP = "passenger";
  static final boolean DRIVER = false;
  static final String ENTRY = "/";
  static final String MAP_TILE_VERSION = "6048baf264537d7b";
  static final String WEB_VERSION = "b0ab3f2032d2f4b50b1b";
  static final String LABEL = "\u0422\u0430\u043a\u0441\u0438 \u00b7 \u041a\u043b\u0438\u0435\u043d\u0442";
  static final String VERSION = "1.1.224";
  static final String ORIGIN = "https://app.ride-shell.example";
}
