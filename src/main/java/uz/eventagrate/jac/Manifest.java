/*
 * Custom permission names for cloud messaging and map receiving, held as string constants.
 */
package uz.eventagrate.jac;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "uz.eventagrate.jac.permission.C2D_MESSAGE";
        
        public static final String MAPS_RECEIVE = "uz.eventagrate.jac.permission.MAPS_RECEIVE";
    }
}
