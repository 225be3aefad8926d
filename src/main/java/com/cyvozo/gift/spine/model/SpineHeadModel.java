/*
 * Gson-mapped data holders for a spine head configuration. The top level carries action, timeout,
 * version and haveoccasion strings plus a list of entries. Each entry points to texture heads with
 * frame sizes and to a spine animation. Every value is kept as a String, even numeric-looking
 * ones, so callers must convert them.
 */
package com.cyvozo.gift.spine.model;

import com.google.gson.annotations.SerializedName;
import com.quavatro.cyvozo.base.utils.ProguardKeep;

import java.util.List;

public class SpineHeadModel implements ProguardKeep {

  @SerializedName("action")
  public String action;

  @SerializedName("timeout")
  public String timeout;

  @SerializedName("version")
  public String version;

  @SerializedName("haveoccasion")
  public String haveoccasion;

  @SerializedName("param")
  public List<SpineTextHeadModel> param;

  @Override
  public String toString() {
    // param is printed through List.toString, so its entries show as default Object strings,
    // because SpineTextHeadModel has no toString of its own.
    return "SpineHeadModel{"
        + "action='" + action + '\''
        + ", timeout='" + timeout + '\''
        + ", version='" + version + '\''
        + ", haveoccasion='" + haveoccasion + '\''
        + ", param=" + param
        + '}';
  }

  public static class SpineTextHeadModel implements ProguardKeep {

    @SerializedName("id")
    public String id;

    @SerializedName("type")
    public String type;

    @SerializedName("subType")
    public String subType;

    @SerializedName("name")
    public String name;

    @SerializedName("texMask")
    public String texMask;

    @SerializedName("texHead")
    public List<TexHeadBean> texHead;

    @SerializedName("spine")
    public SpineBean spine;

    @SerializedName("loop")
    public String loop;

    public String resourcePath;
    public String texMaskSrcPath;

    public List<TriggeredByBean> triggeredBy;

    public String resourceType;
  }

  public static class TexHeadBean implements ProguardKeep {

    @SerializedName("id")
    public String id;

    @SerializedName("frame")
    public FrameBean frame;

    public String mask;
    public String boneName;
    public String spineName;
    public String frameName;

    public static class FrameBean implements ProguardKeep {

      /**
       * Width and height arrive as strings, so any arithmetic on them needs parsing first.
       */
      @SerializedName("w")
      public String w;

      @SerializedName("h")
      public String h;
    }
  }

  public static class SpineBean implements ProguardKeep {

    @SerializedName("animation")
    public String animation;

    @SerializedName("spine_name")
    public String spine_name;
  }

  public static class TriggeredByBean implements ProguardKeep {

    public String category;
  }
}
