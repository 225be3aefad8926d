package app.json;

import app.util3.RomUtils;
import json.adapter.JsonUtils;

/**
 * JSON forms of values the push registration sends.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    /** The ROM description as a JSON object text: brand, model, rom, version and the support flags. */
    public static String fromRomInfo(RomUtils.RomInfo romInfo) {
        // A null romInfo goes to JsonUtils as it is; no check is made here.
        return JsonUtils.toJson(romInfo);
    }
}
