/*
 * Receives a finished batch's success flag, update flag and latest config models.
 */
package app.tcpping.callback;

import radar.config.RadarConfigModel;

public interface BatchListener {

    void onComplete(boolean success, boolean updated, RadarConfigModel[] latest);
}
