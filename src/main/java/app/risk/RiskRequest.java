/*
 * Plain holder for a request token and a request id, both public mutable strings.
 */
package app.risk;

public class RiskRequest {
    public String requestToken;
    public String requestId;
}
