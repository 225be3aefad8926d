/*
 * Contract for an HTTP interceptor identified by a tag that receives a ProtocolDecision alongside
 * the chain.
 */
package app.network;

import net.landevex.ProtocolDecision;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public interface RequestInterceptor {

    /**
     * 获取拦截器标签
     */
    String getTag();

    Response intercept(Interceptor.Chain chain, ProtocolDecision decision) throws IOException;
}
