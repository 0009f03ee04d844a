/*
 * Builds a one-shot request from a URL, a parameter string and a callback, and hands it to
 * HttpTask. get() first folds the parameters into the URL's query, then calls execute2. On a
 * ThreadExecutor thread, execute2 picks HTTP or HTTPS from the URL's protocol and starts the task,
 * whose response text reaches the callback.
 */
package sh.lilith.lilithforum.common.http;

import java.net.MalformedURLException;
import java.net.URL;

import sh.lilith.lilithforum.common.thread.ThreadExecutor;

public class HttpRequest {

	private static final String TAG = HttpRequest.class.getSimpleName();
	private static HttpRequest instance = null;

	private HttpRequest(String url, String params, HttpCallback callback) {
		this.url = url;
		this.callback = callback;
		this.params = params;
	}

	/**
	 * @param url
	 *            请求地址
	 * @param params
	 *            请求数据
	 * @param callback
	 *            回调函数
	 */
	public static HttpRequest create(String url, String params,
                                     HttpCallback callback) {
		return new HttpRequest(url, params, callback);
	}

	//http请求Method类型
	public static enum HttpMethod {
		GET,
		POST
	}

	/**
	 * http协议类型
	 * 
	 */
	public static final class Scheme {

		public static final int HTTP = 1;

		public static final int HTTPS = 2;

		private static final int[] ALL = { HTTP, HTTPS, };

		public static int[] values() {
			return ALL.clone();
		};
	}

	public HttpCallback callback;

	private String params;

	// 传入请求服务器URL地址
	private String url;

	// 固定GET方法
	public final void get() {
		// 如果url不包含"？"则补上
		if (! url.contains("?")) {
			url = url + "?" + params;
		} else {
			String result = url.substring(url.length() - 1);
			if (result.equals("?")) {
				//url包含？，且以？结尾
				url = url + params;
			}
		}
		execute2(HttpMethod.GET);
	}

	/***
	 * 发起网络访问
	 * 
	 * @param method
	 *            请求方法
	 */
	public final void execute2(final HttpMethod method) {
		try {
			ThreadExecutor.execute(new Runnable() {
				public void run() {
					// Zero means no supported scheme. It stays zero for a malformed URL or for a
					// protocol other than http or https, and then no task starts and the callback
					// is never invoked.
					int protocolType = 0;
					try {
						URL url2 = new URL(HttpRequest.this.url);
						if (url2.getProtocol().toLowerCase().equals("https")) {
							protocolType = HttpRequest.Scheme.HTTPS;
						} else if (url2.getProtocol().toLowerCase()
								.equals("http")) {
							protocolType = HttpRequest.Scheme.HTTP;
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}

					if (protocolType != 0) {
						new HttpTask(HttpRequest.this.callback,
								method, protocolType,
								HttpRequest.this.params).execute(new String[]{HttpRequest.this.url});
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
