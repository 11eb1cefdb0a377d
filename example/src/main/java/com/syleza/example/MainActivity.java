/*
 * Each time the screen is created, it logs product_viewed with a product id and a price, then sets
 * the user's name, using the QG instance that ExampleApp initialized.
 */
package com.syleza.example;

import android.app.Activity;
import android.os.Bundle;

import com.syleza.sdk.QG;

import org.json.JSONException;
import org.json.JSONObject;

/** The example app's one screen: logs an event and sets a profile field. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QG qg = QG.getInstance(getApplicationContext());
        try {
            qg.logEvent("product_viewed", new JSONObject().put("product_id", "sku-42").put("price", 19.99));
        } catch (JSONException e) {
            // JSONException is a checked exception and onCreate can't declare it, so it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        qg.setName("Ada Lovelace");
    }
}
