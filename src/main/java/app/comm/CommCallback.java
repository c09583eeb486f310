package app.comm;

/**
 * 异步回调接口
 */
public interface CommCallback {

	/**
	 * 回调方法
	 * @param res 执行结果
	 * @param data 应答数据
	 */
	void onCommResult(int res, byte[] data);
}
