// Stands in for the IKRisk SDK's whitewash callback (see com.inke.ikrisk.IKRisk).
package com.inke.ikrisk.whitewashing.abstraction;

public interface WhitewashCallback {
    void onSuccess();

    void onFailed(int errorCode, String errorString);
}
