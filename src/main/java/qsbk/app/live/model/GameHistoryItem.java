/*
 * Holds one past round in public fields, with no behaviour.
 */
package qsbk.app.live.model;

import java.util.List;

/**
 * A past round: the winning role w and the roles h that held the best hand.
 */
public class GameHistoryItem {
    public int w;
    public List<Integer> h;
}
