package dev.hockey.test;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "dev.hockey.test";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 3;
	public static final String VERSION_NAME = "0.2.1";
	public static final String UPDATE_MANIFEST_URL = "https://manifest-host.example/latest.json";
}
