// Stand-in for appcompat's android.support.v7.widget.AppCompatButton: appcompat is served only as
// an AAR whose classes need its own linked resources, so this is a plain Button under that name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AppCompatButton extends Button {

    public AppCompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
