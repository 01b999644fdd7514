/*
 * Base for byte channels: it holds an optional state listener and an ordered filter chain that
 * subclasses run incoming data through, leaving open, close and write to subclasses.
 */
package app.bluetooth.channel;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public abstract class Channel {

    private final StateListener listener;
    private final List<Filter> filters;

    public final StateListener getListener() {
        return this.listener;
    }

    public Channel(StateListener l) {
        this.listener = l;
        this.filters = new ArrayList<>();
    }

    public final void addFilter(Filter l) {
        Intrinsics.checkNotNullParameter(l, "l");
        // Duplicates, judged by equals, are ignored, so a filter runs at most once per chunk.
        if (this.filters.indexOf(l) < 0) {
            this.filters.add(l);
        }
    }

    protected final void applyFilters(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");

        // Each filter gets the previous one's output; a null result ends the chain, and the last
        // output is discarded.
        for(Filter l: this.filters) {
            data = l.process(data);
            if (data == null) {
                return;
            }
        }
    }

    public abstract void close();
    public abstract void open();

    public abstract void write(byte[] data);

    public interface StateListener {

        void onConnectionChanged(boolean isOpen);
    }

    public interface DataSink {

        void send(byte[] data);
    }

    public interface Filter {

        byte[] process(byte[] data);
    }
}
