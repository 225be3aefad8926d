/*
 * Gson model of the risk_info object nested under data in a JSON response string; fromNetResponse
 * returns null when either level is missing or parsing throws. RiskWhitewashHandler reads the same
 * fields through RiskExtraData's risk_info field and copies them into a WhitewashRequest.
 */
package app.risk;

import com.google.gson.annotations.SerializedName;

import json.adapter.JsonUtils;

import org.json.JSONObject;

public class RiskInfo {
    @SerializedName("phone")
    public String phoneText;

    @SerializedName("encrypt_phone")
    public String encryptPhone;

    @SerializedName("regin")
    public String regin;

    @SerializedName("whitewash_name")
    public String whiteWashName;

    @SerializedName("event_type")
    public int eventType;

    public static RiskInfo fromNetResponse(String netResponse) {
        try {
            JSONObject netResponseObject = new JSONObject(netResponse);
            JSONObject dataObject = netResponseObject.optJSONObject("data");
            // Starting at null means a missing data object goes straight to returning null.
            JSONObject riskInfoObject = null;
            if (dataObject != null) {
                riskInfoObject = dataObject.optJSONObject("risk_info");
            }
            if (riskInfoObject != null) {
                return JsonUtils.getGson().fromJson(riskInfoObject.toString(), RiskInfo.class);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }
}
