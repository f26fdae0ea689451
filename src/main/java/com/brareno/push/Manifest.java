package com.brareno.push;

/**
 * Holds the same permission string as com.brareno.ui.Manifest; the two must change together.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tortara.games.newmatgo.permission.C2D_MESSAGE";
    }
}
