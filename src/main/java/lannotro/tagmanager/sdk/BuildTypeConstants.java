package lannotro.tagmanager.sdk;

/**
 * A class keeps all constants that depend on the build type. To call these
 * constants from another class, for example {@link Logger}, use the following
 * {@code BuildTypeConstants.DEBUG}
 * 
 */
public final class BuildTypeConstants {

    private BuildTypeConstants() {
        throw new AssertionError();
    }
    public static final boolean DEBUG = true;

    /* servers */
    public static final String SERVER_URL = "http://qa-server.example:8280/tags";
}
