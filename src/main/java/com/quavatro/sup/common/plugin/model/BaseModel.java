package com.quavatro.sup.common.plugin.model;

import java.io.Serializable;

/** The base of the models kept by serialization (SerializeUtil) and passed between pages. */
public class BaseModel implements Serializable {
    /**
     * Kept fixed so that files written earlier still deserialize after compatible changes to a
     * subclass.
     */
    private static final long serialVersionUID = 1L;
}
