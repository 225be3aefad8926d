/*
 * Holds a MediaCodec and serves its input and output buffers by index.
 */
package transcoder.util;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class CodecWrapper {

    public final MediaCodec codec;

    public ByteBuffer[] inputBuffers;

    public final ByteBuffer[] outputBuffers;

    public CodecWrapper(MediaCodec codec) {
        this.codec = codec;
        this.inputBuffers = null;
        this.outputBuffers = null;
    }

    /**
     * Both getters ask the codec directly rather than using the array fields, which the
     * constructor sets to null.
     */
    public ByteBuffer getInputBuffer(int index) {
        return codec.getInputBuffer(index);
    }

    public ByteBuffer getOutputBuffer(int index){
        return codec.getOutputBuffer(index);
    }

    public void release(){
    }

}
