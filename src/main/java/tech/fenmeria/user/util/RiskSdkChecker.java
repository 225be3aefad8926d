/*
 * Reports whether optional SDK classes are on the classpath by loading them by name. Only
 * ClassNotFoundException maps to false. A successful check also initialises the class, and each
 * call repeats the lookup.
 */
package tech.fenmeria.user.util;

public class RiskSdkChecker {

    /**
     * 判断是否存在IKRisk SDK
     */
    public static boolean hasRiskSdk() {
        boolean hasRiskSdk;
        try {
            Class.forName("com.inke.ikrisk.IKRisk");
            hasRiskSdk = true;
        } catch (ClassNotFoundException e) {
            hasRiskSdk = false;
        }
        return hasRiskSdk;
    }

    /**
     * 判断是否存在IKRisk-tongdun-extension SDK
     */
    public static boolean hasTongdunSdk() {
        boolean hasTongdunSdk;
        try {
            Class.forName("com.inke.ikrisk.verification.ext.tongdun.TongDunSlideVerifierExtension");
            hasTongdunSdk = true;
        } catch (ClassNotFoundException e) {
            hasTongdunSdk = false;
        }

        return hasTongdunSdk;
    }
}
