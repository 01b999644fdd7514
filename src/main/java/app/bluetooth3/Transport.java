/*
 * Contract for a transport that reads from an input stream, reports integer progress to callbacks
 * and can disconnect.
 */
package app.bluetooth3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.InputStream;

public interface Transport {

    public void removeOnProgress(Function1<? super Integer, Unit> cb);
    public void setOnProgress(Function1<? super Integer, Unit> cb);

    public void disconnect();
    public void readFrom(InputStream bin);
}
