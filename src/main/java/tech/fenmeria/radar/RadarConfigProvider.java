/*
 * Adds nothing to StringSupplier; it serves as the parameter type of RadarConfigs.fetchConfig.
 */
package tech.fenmeria.radar;

import app.httpdns.StringSupplier;

public interface RadarConfigProvider extends StringSupplier {
}
