/*
 * Reads the radar config string from the ServiceInfoManager singleton under one fixed key.
 */
package tech.fenmeria.radar;

import app.serviceinfo.ServiceInfoManager;

public final class RadarConfigs {

    public static String fetchConfig(RadarConfigProvider provider) {
        return ServiceInfoManager.getInstance().getValue("LUBAN_RADAR_CONFIG_GET");
    }
}
