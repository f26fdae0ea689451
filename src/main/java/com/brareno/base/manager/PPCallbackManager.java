/*
 * Ties request codes to callbacks in a static map guarded by the class lock. registerCallback
 * stores a callback under the next code, and the activity's onActivityResult must pass its result
 * here, which removes the entry and reports to that callback once.
 */
package com.brareno.base.manager;

import android.app.Activity;
import android.content.Intent;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out request codes for startActivityForResult and maps an SDK screen's result back to the
 * registered callback: an "exception" extra fails, RESULT_OK succeeds with the "value" extra (or
 * null), anything else fails with a PPCancelException.
 */
public class PPCallbackManager {
    private static final int FIRST_CODE = 0x5000;
    private static final int LAST_CODE = 0xFFFF;
    private static final Map<Integer, PPCallback<?>> callbacks = new HashMap<>();
    /**
     * Codes cycle through 0x5000 to 0xFFFF, 45056 values, and start again at 0x5000 after the
     * last.
     */
    private static int nextCode = FIRST_CODE;

    private PPCallbackManager() {}

    public static synchronized int registerCallback(PPCallback<?> callback) {
        int code = nextCode;
        nextCode = nextCode == LAST_CODE ? FIRST_CODE : nextCode + 1;
        callbacks.put(code, callback);
        return code;
    }

    @SuppressWarnings("unchecked")
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        PPCallback<Object> callback;
        synchronized (PPCallbackManager.class) {
            if (!callbacks.containsKey(requestCode)) {
                // False tells the caller the code is not one of these, so it handles the result
                // itself.
                return false;
            }
            callback = (PPCallback<Object>) callbacks.remove(requestCode);
        }
        // A null callback that was registered is still removed, and the result is consumed with no
        // one to tell.
        if (callback == null) {
            return true;
        }

        // An exception extra wins over the result code, so a screen can fail even with RESULT_OK.
        Object exception = data == null ? null : data.getSerializableExtra("exception");
        if (exception instanceof PPException) {
            callback.onFail((PPException) exception);
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(data == null ? null : data.getSerializableExtra("value"));
        } else {
            callback.onFail(new PPCancelException());
        }
        return true;
    }
}
