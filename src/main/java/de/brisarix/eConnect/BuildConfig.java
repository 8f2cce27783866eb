package de.brisarix.eConnect;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.brisarix.eConnect";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 162;
    public static final String VERSION_NAME = "2.2.5";
}
