/*
 * Connects a ShakeDetector to the system sensor and vibrator services. Each detected shake is
 * passed to the registered OnShakeListener and then vibrates the device for 300 ms. start begins
 * detection only if a SensorManager was obtained, and stop hands off to the detector.
 */
package tech.fenmeria.log.upload.shake;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Vibrator;

/**
 * 通过传感器和震动，监测摇一摇动作
 */
public class IKShakeShake {
    public OnShakeListener onShakeListener = null;
    public ShakeDetector shakeDetector;
    public final Vibrator vibrator;// 震动服务
    public SensorManager sensorManager = null;

    public IKShakeShake(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        shakeDetector = new ShakeDetector(new ShakeDetector.DetectorListener() {
            @Override
            public void onShake() {
                // The listener can be set or replaced at any time, and a shake still vibrates when
                // none is set.
                if (onShakeListener != null) {
                    onShakeListener.onShake();
                }
                if (vibrator != null) {
                    vibrator.vibrate(300L);
                }
            }
        });
    }

    public void start() {
        // When there is no sensor service, start does nothing, and the detector's boolean result
        // is ignored.
        if (sensorManager != null) {
            shakeDetector.start(sensorManager);
        }
    }

    public void stop() {
        shakeDetector.stop();
    }

    public void setOnShakeListener(OnShakeListener onShakeListener) {
        this.onShakeListener = onShakeListener;
    }

    public interface OnShakeListener {
        void onShake();
    }
}
