/*
 * Holds one catch record in public fields, with no behaviour. The capitalised names are kept as
 * given because they are the names the data binds to.
 */
package qsbk.app.live.model;

/**
 * One catch of the doll machine, with the names the server gives.
 */
public class DollHistoryItem {
    public String Avatar;
    public String UserName;
    public long CreateAtTs;
    public long UserPlatformId;
    public int UserSource;
    public long UserId;
}
