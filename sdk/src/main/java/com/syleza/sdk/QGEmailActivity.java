package com.syleza.sdk;

/**
 * Below API 26 a fetchEmail tap opens this activity, without the tap's extras: the same form as
 * QuickReplyActivity, which without them asks for an email address and leaves the notification to
 * the click handling.
 */
public class QGEmailActivity extends QuickReplyActivity {
}
