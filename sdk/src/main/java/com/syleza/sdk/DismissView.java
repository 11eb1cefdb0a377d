package com.syleza.sdk;

import android.content.Context;

/**
 * InAppView's dismiss target: InAppContainer's dismiss button.
 */
class DismissView extends InAppContainer.DismissButton {

    DismissView(InAppView inAppView, Context context) {
        new InAppContainer(context).super(context);
    }
}
