/*
 * Holds one request's timing as strings: cost, plus extra and point, each empty by default so none
 * is null.
 */
package report;

/**
 * 请求耗时信息
 */
public class CostInfo {
    /** 当前请求耗时 */
    public String cost="";
    public String extra="";
    public String point="";
}
