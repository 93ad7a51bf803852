package us.jaldeno.advanced.call.blocker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
