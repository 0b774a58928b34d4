/*
 * Groups the gift list with a string-to-string button map and an explanation text.
 */
package qsbk.app.core.model;

import java.util.List;
import java.util.Map;

/**
 * <h1>礼物面板</h1>
 */
public class GiftPanel {
    public List<GiftItem> gifts;
    public Map<String, String> buttons;
    public String explain_str;
}
