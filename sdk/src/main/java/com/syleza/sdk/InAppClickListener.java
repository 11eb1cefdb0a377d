/*
 * Handles clicks on the message text by logging the InAppView's payload and opening its deep link;
 * any exception thrown on the way, JSON or otherwise, is logged and not rethrown.
 */
package com.syleza.sdk;

import android.view.View;

import org.json.JSONException;

class InAppClickListener implements View.OnClickListener {
    final InAppView inAppView;

    InAppClickListener (InAppView inAppView) {
        this.inAppView = inAppView;
    }

    @Override
    public void onClick(View v) {
        try {
            SdkUtils.log(LogLevel.INCLUDE_LOCAL_DEBUG, "Exception: ", this.inAppView.payload.toString());
            this.inAppView.openDeepLink();
        } catch (JSONException e) {
            SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, "Exception: ", "%s", e);
        } catch (Exception e) {
            SdkUtils.logFormatted(LogLevel.INCLUDE_LOCAL_DEBUG, "Exception: ", "%s", e);
        }
    }
}
