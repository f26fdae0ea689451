package com.tortara.games.npsofferwall;

public final class Manifest {
    public static final class permission {
        /**
         * Same permission string as the other three Manifest classes; keep them identical.
         */
        public static final String C2D_MESSAGE="com.tortara.games.newmatgo.permission.C2D_MESSAGE";
    }
}
