// Stands in for Android's BitmapFactory.decodeFile under Robolectric (a shadow, for the console
// and the tests): Android's decodes the file's stream, which tells its MIME type; Robolectric's
// legacy one reads only the size, so the app's image check (DbFileUtils.isImageFile) would refuse
// every file.
package dart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(BitmapFactory.class)
public class DecodeFileAsStream extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(pathName)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
