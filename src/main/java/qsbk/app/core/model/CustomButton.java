/*
 * Serializable holder for the image url of one server-placed button.
 */
package qsbk.app.core.model;

import java.io.Serializable;

/**
 * A button the server places in a live room; only its image is shown.
 */
public class CustomButton implements Serializable {
    public String button_url;
}
