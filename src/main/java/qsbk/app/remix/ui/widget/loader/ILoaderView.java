/*
 * Lets LoaderController redraw a view, read its width and check for a value.
 */
package qsbk.app.remix.ui.widget.loader;

interface ILoaderView {
    void invalidate();
    int getWidth();
    boolean valueSet();
}
