// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifImageView: a plain ImageView that
// layouts can name; the app sets its GifDrawable as the background itself.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
