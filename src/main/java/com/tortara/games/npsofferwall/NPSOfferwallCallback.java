/*
 * Holds one process-wide listener in a static field; each setCallback replaces the previous one,
 * including with null.
 */
package com.tortara.games.npsofferwall;

public class NPSOfferwallCallback
{
    private static NPSOfferwallListener mCallback;
    public static void setCallback(NPSOfferwallListener cb)
    {
        mCallback   = cb;
    }
    public static NPSOfferwallListener getCallback()
    {
        return mCallback;
    }
}
