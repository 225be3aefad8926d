/*
 * Subclass of RadarConfigModel with no members; the domestic, overseas and QA presets extend it.
 */
package app.radar;

import radar.config.RadarConfigModel;

public class DialRadarConfig extends RadarConfigModel {
}
