package qsbk.app.core.location;

/**
 * 位置信息监听器接口
 * 
 */
public interface LocationListener {

	/**
	 * onLocation 获取位置信息
	 * @param type 位置类型
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @param province 省
	 * @param district 城区
	 * @param city 市
	 */
	public void onLocation(int type, double latitude, double longitude,String province, String district, String city);

}
