/*
 * Plugins reach their Activity through the host and route activity results back to themselves.
 */
package qsbk.app.core.web.ui;

import android.app.Activity;
import android.content.Intent;

import qsbk.app.core.web.plugin.JsPlugin;

/**
 * The screen that runs JS plugins: gives them its Activity and hands them the results of the
 * activities they start.
 */
public interface PluginHost {

    /**
     * The Activity that plugins start activities from and use as their Context.
     */
    Activity getCurActivity();

    /**
     * Starts the activity; its result goes to the plugin's onActivityResult.
     */
    void startActivityForResult(JsPlugin plugin, Intent intent, int requestCode);

    /**
     * The plugin that receives the next activity result.
     */
    void setFocusPlugin(JsPlugin plugin);
}
