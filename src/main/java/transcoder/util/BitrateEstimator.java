/*
 * Gives rough bitrates from frame size, optionally times frame rate.
 */
package transcoder.util;

public class BitrateEstimator {


    // 估算方法 1 ： 以估算出来经验比特率并且用 0.75 的系数
    public static long estimateBitrate(int width,int height){
        // Equals 12 × width × height, so 1280×720 gives 11,059,200.
        return (long)(16L * height * width * 0.75);
    }

    // 估算方法 2 ，除了经验比特率的系数，还乘以帧率
    public static long estimateBitrateWithFrameRate(int width,int height,int frameRate){
        return (long)(0.14f * width * height * frameRate);
    }

}
