/*
 * Request config extended with the target service's name and version strings.
 */
package app.request;

import app.model.RequestConfig;

public class ServiceRequest extends RequestConfig {
    public String serviceName;

    //服务的版本
    public String serviceVersion;
}
