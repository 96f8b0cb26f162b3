/*
 * Declares the package's C2D_MESSAGE permission name as one string constant.
 */
package nz.co.alvono.getfita;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="nz.co.alvono.getfita.permission.C2D_MESSAGE";
    }
}
