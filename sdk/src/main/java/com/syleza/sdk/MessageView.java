/*
 * Lets a floating message be built from a context alone. The private constructor creates its own
 * InAppContainer as the outer instance. Collapse and expand run the inherited slide-out and
 * slide-in, which take their animation from that owner.
 */
package com.syleza.sdk;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

/**
 * InAppView's collapsible message: InAppContainer's floating message, in a container of its own.
 */
class MessageView extends InAppContainer.FloatingMessage {
    final View messageText;
    private final InAppContainer owner;

    MessageView(InAppView inAppView, Context context) {
        this(new InAppContainer(context), context);
    }

    private MessageView(InAppContainer owner, Context context) {
        // A qualified superclass call binds this inner-class instance to the given owner.
        owner.super(context, false);
        this.owner = owner;
        this.messageText = textView;
    }

    void collapse() {
        slideOut();
    }

    void expand() {
        slideIn();
    }

    Animation createSlideAnimation(int fromX, int toX) {
        return owner.createSlideAnimation(fromX, toX);
    }
}
