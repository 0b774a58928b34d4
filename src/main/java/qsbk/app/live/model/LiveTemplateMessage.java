/*
 * Carries template content. getLiveMessageContent returns m for LiveBaseActivity to read.
 */
package qsbk.app.live.model;

/**
 * A message whose content m comes through a template.
 */
public class LiveTemplateMessage extends GameMessageFactory {
    public LiveTemplateContent m;

    @Override
    public Object getLiveMessageContent() {
        return m;
    }
}
