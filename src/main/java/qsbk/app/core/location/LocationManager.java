/*
 * Contract for on-demand location fixes, delivered to registered listeners, with stop,
 * reinitialise and listener removal.
 */
package qsbk.app.core.location;

/**
 * 定位服务接口，主动获取位置信息
 *
 */
public interface LocationManager {

    public int getLocation(LocationListener listener);

    public void stop();

    public void reinit();

    /**
     * 删除一个定位监听器
     * @param listener
     * @return true移除成功的
     */
    public boolean remove(LocationListener listener);

}
