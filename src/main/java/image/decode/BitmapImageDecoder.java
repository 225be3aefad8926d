/*
 * Adapts Glide's decoding options to the platform ImageDecoder. decode reads the format,
 * downsample strategy, hardware permission and preferred color space from Options. It captures
 * them in a header listener that sets the decoder up once the image's size and color space are
 * known. Subclasses do the decoding in decodeResource; the settings take effect only if they hand
 * that listener to the ImageDecoder call.
 */
package image.decode;

import android.annotation.SuppressLint;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.PreferredColorSpace;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.HardwareConfigState;

import java.io.IOException;

/**
 * A base class for decoding resources from an {@link android.graphics.ImageDecoder.Source}.
 */

public abstract class BitmapImageDecoder<T> implements ResourceDecoder<ImageDecoder.Source, T> {
    /**
     * Glide's shared hardware-bitmap state, queried per image to choose the allocator.
     */
    public final HardwareConfigState downsampler = HardwareConfigState.getInstance();

    @Override
    public final boolean handles(ImageDecoder.Source source, Options options) {
        // Accepts every source, so Glide sends all ImageDecoder sources to this decoder.
        return true;
    }


    @Override
    public final Resource<T> decode(final ImageDecoder.Source source, final int width, final int height,
                               Options options)
            throws IOException {
        final DecodeFormat decodeFormat = options.get(Downsampler.DECODE_FORMAT);
        final DownsampleStrategy strategy = options.get(DownsampleStrategy.OPTION);
        // A missing option counts as false instead of failing on unboxing.
        final boolean allowHardwareConfig = options.get(Downsampler.ALLOW_HARDWARE_CONFIG) != null
                && options.get(Downsampler.ALLOW_HARDWARE_CONFIG);
        final PreferredColorSpace colorSpace = options.get(Downsampler.PREFERRED_COLOR_SPACE);

        return decodeResource(
                source,
                width,
                height,
                new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    @SuppressLint("Override")
                    public void onHeaderDecoded(ImageDecoder decoder,
                                                ImageDecoder.ImageInfo info,
                                                ImageDecoder.Source source) {
                        // Hardware bitmaps are used only when HardwareConfigState allows them for
                        // this requested size; otherwise the decoder allocates software bitmaps.
                        if (downsampler.isHardwareConfigAllowed(width, height, allowHardwareConfig, false)) {
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
                        } else {
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        }

                        if (decodeFormat == DecodeFormat.PREFER_RGB_565) {
                            // PREFER_RGB_565 maps to the low-RAM policy, which lets the decoder
                            // pick a smaller pixel format.
                            decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
                        }
                        // Partially decoded images are not accepted
                        decoder.setOnPartialImageListener(new ImageDecoder.OnPartialImageListener() {
                            @Override
                            public boolean onPartialImage(ImageDecoder.DecodeException exception) {
                                // Returning false makes a truncated or corrupt image fail with an
                                // exception instead of yielding a partly filled bitmap.
                                return false;
                            }
                        });

                        Size size = info.getSize();
                        // Integer.MIN_VALUE is Glide's original-size marker, so that dimension
                        // falls back to the source's own size.
                        int targetWidth = width == Integer.MIN_VALUE ? size.getWidth() : width;
                        int targetHeight = height == Integer.MIN_VALUE ? size.getHeight() : height;
                        float scaleFactor = strategy
                                .getScaleFactor(size.getWidth(), size.getHeight(), targetWidth, targetHeight);
                        // For example, a 4000x3000 source with a strategy factor of 0.25 targets
                        // 1000x750.
                        int sampledWidth = Math.round(size.getWidth() * scaleFactor);
                        int sampledHeight = Math.round(size.getHeight() * scaleFactor);
                        if (Log.isLoggable("ImageDecoder", Log.VERBOSE)) {
                            String resizeMessage = "Resizing from [" + size.getWidth() + "x" + size.getHeight() + "] to ["
                                    + sampledWidth + "x" + sampledHeight + "] scaleFactor: " + scaleFactor;
                        }
                        decoder.setTargetSize(sampledWidth, sampledHeight);

                        // From P onward, Display P3 is used only when it was requested and the
                        // source is wide-gamut, otherwise sRGB. On O only sRGB is set, and below O
                        // the color space is left alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            boolean isP3Eligible =
                                    colorSpace == PreferredColorSpace.DISPLAY_P3
                                            && info.getColorSpace() != null
                                            && info.getColorSpace().isWideGamut();
                            decoder.setTargetColorSpace(
                                    ColorSpace.get(
                                            isP3Eligible
                                                    ? ColorSpace.Named.DISPLAY_P3
                                                    : ColorSpace.Named.SRGB));
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                        }
                    }
                });
    }

    /**
     * Implementations perform the decode and wrap the result as a Glide Resource.
     */
    public abstract Resource<T> decodeResource(
            ImageDecoder.Source source,
            int width,
            int height,
            ImageDecoder.OnHeaderDecodedListener listener)
            throws IOException;
}
