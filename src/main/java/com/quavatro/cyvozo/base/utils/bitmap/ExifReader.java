/*
 * Reads the EXIF orientation tag of an image file and turns it into a clockwise rotation of 0, 90,
 * 180 or 270 degrees. Two public entry points do the same mapping, one through a private helper
 * and one with an inline switch. Each returns 0 when the tag is absent, normal or any other value,
 * or when the file can't be read.
 */
package com.quavatro.cyvozo.base.utils.bitmap;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifReader {
    public static int getRotationForImage(String imagePath) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // The helper returns a float, but only the four whole-degree values ever come back, so
            // the int cast loses nothing.
            rotation = (int) exifOrientationToDegrees(
                            exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            // Any exception, not only an I/O failure, ends here and leaves rotation at 0.
            e.printStackTrace();
        }
        return rotation;
    }

    public static int readPictureDegree(String path) {
        int degree  = 0;
        try {
                ExifInterface exifInterface = new ExifInterface(path);
                int orientation = exifInterface.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;break;

                    default:break;
                }
        } catch (IOException e) {
                // Only IOException is caught here, so other exceptions from ExifInterface reach
                // the caller instead of giving 0.
                e.printStackTrace();
        }
        return degree;
    }
    private static float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            // Any value other than the three rotations counts as upright, including flipped or
            // transposed orientations.
            return 0;
        }
    }

    private ExifReader() {}

}
