package cz.milevex.inspotis;

/**
 * Mirrors the shape of the generated Android Manifest class so the permission name can be
 * referenced in code.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "cz.milevex.inspotis.permission.C2D_MESSAGE";
    }
}
