/*
 * Runs one HTTP or HTTPS request as an AsyncTask. doInBackground opens a connection to the first
 * URL passed to execute, writes the body as JSON for POST and reads the reply, and onPostExecute
 * hands that text to the callback. A failure or a non-200 status yields an empty string; only a
 * missing URL yields null.
 */
package sh.lilith.lilithforum.common.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

final class HttpTask extends AsyncTask<String, Integer, String> {

	/**
	 * Holds one of HttpRequest.Scheme's constants. Any other value leaves the connection null, so
	 * the request fails inside the try and an empty string is returned.
	 */
	private int scheme;
	private HttpRequest.HttpMethod method;
	/**
	 * Written as the request body only for POST; HttpRequest.get has already put it into the URL
	 * for GET.
	 */
	private String body;
	private HttpCallback callback;

	@Override
	protected final String doInBackground(String[] params) {
		return doRequest(params);
	}

	@Override
	protected final void onPostExecute(String s) {
		super.onPostExecute(s);
		// Runs on the main thread. s is null when no URL was given and empty when the request
		// failed.
		callback.onResult(s);
	}

	public HttpTask(HttpCallback callback, HttpRequest.HttpMethod method,
                    int scheme, String body) {
		super();
		this.callback = callback;
		this.method = method;
		this.body = body;
		this.scheme = scheme;
	}

	protected final void onPreExecute() {
		super.onPreExecute();
	}
	
	private String doRequest(String... urlarray) {
		if (urlarray == null || urlarray.length == 0) {
			return null;
		}
		HttpURLConnection httpURLConnection = null;
		String result_str = "";
		try {
			URL url = new URL(urlarray[0]);
			switch (scheme) {
			case HttpRequest.Scheme.HTTP:
				httpURLConnection = (HttpURLConnection) url.openConnection();
				break;
			case HttpRequest.Scheme.HTTPS:
				try {
					SSLContext ctx = SSLContext.getInstance("TLS");
					// 使用系统默认的证书校验
					ctx.init(null, null, new SecureRandom());
					// This replaces the process-wide default factory for HttpsURLConnection, so
					// connections opened later elsewhere use it too. If setup throws, the previous
					// default stays.
					HttpsURLConnection // 安全的连接
							.setDefaultSSLSocketFactory(// 工厂类设置给它
									ctx.getSocketFactory());
				} catch (Exception e) {
					e.printStackTrace();
				}
				httpURLConnection = (HttpsURLConnection) url.openConnection();
				break;

			}

			// Both values are in milliseconds, so connecting and each read may take up to 5 s.
			httpURLConnection.setConnectTimeout(5000);
			httpURLConnection.setReadTimeout(5000);
			httpURLConnection.setDoInput(true);
			
			// Output is enabled only for POST, the one method that calls getOutputStream below.
			httpURLConnection.setDoOutput(method.equals(HttpRequest.HttpMethod.POST));
			httpURLConnection.setUseCaches(false);
			
			// 设置是否自动执行HTTP重定向
			httpURLConnection.setInstanceFollowRedirects(true);
			
			//设置编码类型
			httpURLConnection.setRequestProperty("Charset", "UTF-8");

			httpURLConnection.setRequestProperty("Content-Type", "application/json");
			switch (method) {
			case POST:
				httpURLConnection.setRequestMethod("POST");
				// 写JSON
				DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
				dos.write(body.getBytes("utf-8"));// POST 传JSON
				dos.flush();
				dos.close();
				break;
			case GET:
				httpURLConnection.setRequestMethod("GET");
				break;
			}

			httpURLConnection.connect();

			// Any other status leaves result_str empty.
			if (httpURLConnection.getResponseCode() == 200) {// 成功链接 反馈代码为200
				InputStreamReader is = new InputStreamReader(
						httpURLConnection.getInputStream());
				BufferedReader br = new BufferedReader(is);
				String temp;
				while ((temp = br.readLine()) != null) {
					// readLine strips line terminators and each line gets a '\n' back, so a reply
					// with lines "a" and "b" becomes "a\nb\n".
					result_str = result_str + temp + '\n';
				}
				is.close();// 关闭输入流
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpURLConnection != null) {
				// Runs on success and on failure, so the connection is released either way.
				httpURLConnection.disconnect();
			}
		}
		Log.d("HttpTask", "result_str: " + result_str);
		return result_str;
	}
}
