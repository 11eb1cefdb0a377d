// Stand-in for appcompat's android.support.v7.widget.AppCompatImageView: appcompat is served only as
// an AAR whose classes need its own linked resources, so this is a plain ImageView under that name.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {

    public AppCompatImageView(Context context) {
        super(context);
    }
}
