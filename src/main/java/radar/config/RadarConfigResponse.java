/*
 * Wraps a RadarConfigModel as the data payload of a BaseResponse.
 */
package radar.config;

import app.model.BaseResponse;

/**
 * 监控映射配置
 */
public class RadarConfigResponse
        extends BaseResponse
{
    public RadarConfigModel data;
}
