package image;

/**
 * What uCrop's bitmap loading tells its listener about the source image (uCrop's ExifInfo): its
 * EXIF orientation, the rotation in degrees and the flip it comes to.
 */
public class BitmapInfo {
    public int exifOrientation;
    public int exifDegrees;
    /**
     * Public and mutable, holding the values as uCrop's ExifInfo gives them.
     */
    public int exifTranslation;

    public BitmapInfo(int exifOrientation, int exifDegrees, int exifTranslation) {
        this.exifOrientation = exifOrientation;
        this.exifDegrees = exifDegrees;
        this.exifTranslation = exifTranslation;
    }
}
