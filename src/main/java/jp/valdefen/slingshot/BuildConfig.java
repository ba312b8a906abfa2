package jp.valdefen.slingshot;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
