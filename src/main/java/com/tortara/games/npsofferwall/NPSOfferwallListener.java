/*
 * Gets onShow with each visible page's network type, and onClose.
 */
package com.tortara.games.npsofferwall;

public interface NPSOfferwallListener
{
    void onClose();
    void onShow(NPSOfferwallActivity.AD_TYPE type);
}
