package kz.talrolor.vrecorder;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
