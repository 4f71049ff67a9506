/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package mtc.ps.openheart;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "mtc.ps.openheart.permission.C2D_MESSAGE";
    }
}
