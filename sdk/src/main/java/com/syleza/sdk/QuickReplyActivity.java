/*
 * Reads the mode from the launching intent, sets the field's hint and keyboard to match, and waits
 * for the send button. On send, trimmed non-empty input goes to QG as a phone number or email, and
 * the notification may be cancelled before the activity finishes.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * Opened by a fetchEmail or fetchPhone notification's tap, with the tap's extras: takes the email
 * address or phone number, sets it on the user's profile, and closes the notification unless it
 * is persistent.
 */
public class QuickReplyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qg_quick_reply);
        final Intent intent = getIntent();
        // A missing extra reads as false, so the form defaults to email.
        final boolean phone = intent.getBooleanExtra("sharePhoneNumber", false);
        final EditText input = findViewById(R.id.qg_reply_input);
        input.setHint(phone ? R.string.qg_hint_phone : R.string.qg_hint_email);
        input.setInputType(phone ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        findViewById(R.id.qg_reply_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = input.getText().toString().trim();
                // Whitespace-only input also stops here: nothing is stored and the activity stays
                // open.
                if (value.isEmpty()) {
                    return;
                }
                QG qg = QG.getInstance(getApplicationContext());
                if (phone) {
                    qg.setPhoneNumber(value);
                } else {
                    qg.setQgEmail(value);
                }
                // The persistent flag's key follows the mode, and a missing flag counts as false.
                // Without a notification id nothing is cancelled.
                if (intent.hasExtra("androidNotificationId") && !intent.getBooleanExtra(
                        phone ? "sharePhoneNumberPersistent" : "shareEmailPersistent", false)) {
                    NotificationJobIntentService.cancelNotification(getApplicationContext(),
                            intent.getIntExtra("androidNotificationId", 0));
                }
                // Reached after every non-empty save, whether or not a notification was cancelled.
                finish();
            }
        });
    }
}
