/*
 * Tinker loader application that starts qsbk.app.remix.AppController as the delegate application.
 */
package qsbk.app.remix;

import com.tencent.tinker.loader.app.TinkerApplication;

public class RemixApp extends TinkerApplication {

    public RemixApp() {
        super(7,
                "qsbk.app.remix.AppController");
    }

}
