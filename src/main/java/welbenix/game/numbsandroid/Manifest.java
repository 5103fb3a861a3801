/*
 * Holds the C2D_MESSAGE permission name as a constant string.
 */
package welbenix.game.numbsandroid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "welbenix.game.numbs.permission.C2D_MESSAGE";
    }
}
