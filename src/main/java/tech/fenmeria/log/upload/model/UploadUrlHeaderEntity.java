/*
 * A map from header names to lists of values that keeps insertion order.
 */
package tech.fenmeria.log.upload.model;

import java.util.LinkedHashMap;
import java.util.List;

public class UploadUrlHeaderEntity extends LinkedHashMap<String, List<String>> {
}
