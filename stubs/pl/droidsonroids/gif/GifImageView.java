package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for GifImageView of the android-gif-drawable library, whose GIF decoder is native code
 * built for Android devices only. This one decodes and animates nothing: it shows its drawable
 * as a plain ImageView does.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
