package tech.fenmeria.radar;

import app.util.supplier.StringSupplier;

/**
 * Marker type: adds nothing beyond the supplier contract it extends.
 */
public interface RadarConfigProvider extends StringSupplier {
}
