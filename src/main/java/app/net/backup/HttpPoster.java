/*
 * Sends a single POST with a byte body and returns the whole response body as bytes, throwing on
 * any I/O problem or on any status other than 200.
 */
package app.net.backup;

import app.util.CoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPoster {

    public static byte[] postBytes(int readTimeout, int connTimeout, String uri, byte[] content) throws Exception {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream os = null;

		try {
			// 创建连接对象
			URL url = new URL(uri);
			connection = (HttpURLConnection) url.openConnection();

			// 连接信息配置
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "close");
            // Both timeouts are given in seconds, e.g. 10 becomes 10000 ms.
            connection.setReadTimeout(readTimeout * 1000);
            connection.setConnectTimeout(connTimeout * 1000);
			connection.setInstanceFollowRedirects(true);
			connection.setUseCaches(false);
			connection.setDoOutput(true); // post 不可缺少
			os = connection.getOutputStream();

			// 发送数据
			os.write(content);
			os.flush();

			// 校验返回值
			int rspCode = connection.getResponseCode();
			// Only 200 counts as success; other 2xx codes such as 204 also throw, carrying the
			// code in the message.
			if (rspCode != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("rspCode: " + rspCode);
			}

			// 读取内容
			in = connection.getInputStream();
			ByteArrayOutputStream rspStream = new ByteArrayOutputStream(256);
			byte[] rspBytes = new byte[128];
			int rc;

			while ((rc = in.read(rspBytes)) != -1) {
				rspStream.write(rspBytes, 0, rc);
			}

			// 返回结果
			return rspStream.toByteArray();

		} finally {
			// Runs on success and on failure alike: the connection is disconnected and both
			// streams are closed quietly.
			if (connection != null) {
				connection.disconnect();
			}
			CoreUtils.closeQuietly(in);
			CoreUtils.closeQuietly(os);
		}
    }
}
