/*
 * Carries the seconds count from an uptime report to the session callback.
 */
package app.protocol;

public class StatusUpdate {
    public int count;

    public StatusUpdate(int count) {
        this.count = count;
    }
}
