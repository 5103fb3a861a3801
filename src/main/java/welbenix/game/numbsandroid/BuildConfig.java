package welbenix.game.numbsandroid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
