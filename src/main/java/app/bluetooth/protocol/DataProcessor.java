/*
 * Takes raw bytes through process and reports decoded results to a Listener as a Placement or as a
 * pdt string.
 */
package app.bluetooth.protocol;

import app.update.model.Placement;

public interface DataProcessor {

    void process(byte[] data);

    interface Listener {

        void onLocation(Placement p);
        void onPdt(String pdt);
    }
}
