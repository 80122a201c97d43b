// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifDrawable, whose native decoder
// cannot load on the JVM. It decodes the GIF's first frame with BitmapFactory and draws it as a
// still picture (no animation).
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {
    public GifDrawable(byte[] bytes) throws IOException {
        super((Resources) null, decode(bytes));
    }

    private static Bitmap decode(byte[] bytes) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null)
            throw new IOException("cannot decode the GIF data");
        return bitmap;
    }
}
