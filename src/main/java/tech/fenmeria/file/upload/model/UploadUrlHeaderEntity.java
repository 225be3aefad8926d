/*
 * Insertion-ordered map from header name to its list of values.
 */
package tech.fenmeria.file.upload.model;

import java.util.LinkedHashMap;
import java.util.List;

public class UploadUrlHeaderEntity extends LinkedHashMap<String, List<String>> {}
