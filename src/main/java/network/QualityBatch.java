/*
 * Report payload holding start and end times as millisecond strings and the traces serialized as
 * JSON.
 */
package network;

public class QualityBatch {
    public String start_time = "";
    public String end_time = "";
    public String net_infos = "";
}
