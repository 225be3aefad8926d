// Stands in for the TongDun slider captcha of the IKRisk SDK's TongDun extension (see
// com.inke.ikrisk.IKRisk, which never hands one out here).
package com.inke.ikrisk.verification.ext.tongdun.verifier;

public class TongDunSlideVerifier {
    public void verify(TongDunSlideVerifyCallback callback) {
    }
}
