package de.brireria.nosferatu;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated constant holding the cloud-to-device message permission string.
         */
        public static final String C2D_MESSAGE="de.brireria.nosferatu.permission.C2D_MESSAGE";
    }
}
