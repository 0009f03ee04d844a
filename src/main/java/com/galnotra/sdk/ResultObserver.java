package com.galnotra.sdk;

import java.util.Map;

/**
 * 网络结果监听类
 */
public class ResultObserver extends ThreadedUpdateListener {

	/**
	 * @param code    更新码
	 * @param errcode 错误码（成功时为 0）
	 * @param params  请求的参数
	 */
	public void onFailed(int code, final int errcode, final Map<String, String> params) {
	}

	/**
	 * @param code    更新码
	 * @param errcode 错误码（成功时为 0）
	 * @param params  请求的参数
	 */
	public void onSucceeded(int code, final int errcode, final Map<String, String> params) {
	}

	@Override
	public final void onUpdate(int code, Object[] argv) {
		switch (code) {
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 314:

				if (argv == null || argv.length < 3) {
					return;
				}

				// Unboxing casts: a null or wrongly typed argv[0] or argv[1] throws here.
				final boolean onOff = (boolean) argv[0];

				final int errcode = (Integer) argv[1];

				final Map<String, String> params = (Map<String, String>) argv[2];

				if (onOff) {
					onSucceeded(code, errcode, params);
				}
				else {
					onFailed(code, errcode, params);
				}

				break;

			default:

				break;
		}
	}
}
