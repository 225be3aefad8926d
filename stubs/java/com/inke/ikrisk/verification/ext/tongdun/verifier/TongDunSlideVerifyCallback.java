// Stands in for the TongDun slider captcha's callback (see TongDunSlideVerifier).
package com.inke.ikrisk.verification.ext.tongdun.verifier;

public interface TongDunSlideVerifyCallback {
}
