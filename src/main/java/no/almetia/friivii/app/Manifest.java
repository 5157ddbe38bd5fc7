package no.almetia.friivii.app;

/**
 * Constants regarding the manifest file.
 */
public final class Manifest {

    /**
     * Lower-case nested class, so references read Manifest.permission.C2D_MESSAGE like the
     * platform's own constants.
     */
    public static final class permission {
        /**
         * Custom permission for receiving remote messages via gcm.
         * Applied in AndroidManifest.xml
         */
        public static final String C2D_MESSAGE = "no.almetia.friivii.permission.C2D_MESSAGE";
    }
}
