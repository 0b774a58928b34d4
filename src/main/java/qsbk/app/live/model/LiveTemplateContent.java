/*
 * Holds template content. Unknown keys are skipped, and only m is shown in the chat.
 */
package qsbk.app.live.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Content whose value p is expanded through the template t (an image); m is its text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveTemplateContent {
    public String t;
    public String p;
    public String m;
}
