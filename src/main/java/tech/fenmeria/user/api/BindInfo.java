/*
 * Serializable holder pairing a numeric uid with unionid and plat strings.
 */
package tech.fenmeria.user.api;

import java.io.Serializable;

public class BindInfo implements Serializable {
    public long uid;
    public String unionid;
    public String plat;
}
