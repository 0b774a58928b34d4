/*
 * Plain data holder for one record row, whose fields the adapter reads directly.
 */
package qsbk.app.pay.model;

/**
 * A withdrawal or an exchange: what it was, the amount, when (seconds) and its state.
 */
public class WithdrawRecord {
    public String title;
    public String money;
    public long time;
    public String status;
}
