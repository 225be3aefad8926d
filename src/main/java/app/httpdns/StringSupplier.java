/*
 * Supplies the string TimeConfigManager.init receives during HttpDnsController.init.
 */
package app.httpdns;

public interface StringSupplier {
    String get();
}
