package app.solvevia.vpn;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.solvevia.vpn";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 29935199;
    public static final String VERSION_NAME = "0.2.17";
}
