/*
 * Serializable launch parameters for SupH5Activity: page url, fallback title and the needAtom
 * flag.
 */
package com.sybetro.meetfun.web.model;

import java.io.Serializable;

public class SupH5ActivityParams implements Serializable {
    public String title;
    public String url;
    public boolean needAtom;
}
