/*
 * Runs a file-based upgrade on a Transport as a ProgressTask. start opens the file, posts a first
 * progress message, registers the progress listener and passes the stream to the device's
 * readFrom. The listener turns each reported percentage into a progress message until it sees 100.
 * At that point endUpgrade disconnects, unregisters the listener and posts success; cancelJobs
 * runs the same teardown but posts a failure message.
 */
package app.param;

import app.bluetooth2.ProgressTask;
import app.bluetooth3.R;
import app.bluetooth3.Transport;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.FileInputStream;
import java.io.IOException;

public final class UpgradeTask extends ProgressTask {

    private final Transport device;
    private final String file;
    private final String name;
    /**
     * Kept in a field so that endUpgrade removes the same instance that start registered.
     */
    private final Function1<Integer, Unit> progressListener;

    public UpgradeTask(Transport device, String name, String file) {
        super();
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(file, "file");
        this.device = device;
        this.name = name;
        this.file = file;
        // Shows the progress and finishes the upgrade once it reaches 100
        final class ProgressListener extends Lambda implements Function1 {
            ProgressListener() {
                super(1);
            }

            /**
             * it is a percentage; any value other than exactly 100, including values above it, is
             * shown as progress.
             */
            public final void onProgress(int it) {
                if (it == 100)
                    endUpgrade(true);
                else {
                    String message = getContext().getString(R.string.ver_upgrading2, getName(), it);
                    postProgress(message, true);
                }
            }
            /**
             * Bridges the Kotlin Function1 call: the boxed argument is unboxed as a Number and
             * Unit is returned.
             */
            @Override
            public Object invoke(Object p1) {
                onProgress(((Number) p1).intValue());
                return Unit.INSTANCE;
            }
        }
        progressListener = new ProgressListener();
    }

    private void endUpgrade(boolean ok) {
        device.disconnect();
        device.removeOnProgress(progressListener);
        if (ok)
            postResult(true, null);
        else
            postResult(false, getContext().getString(R.string.upgrade_failed));
    }

    @Override
    public void start() {
        FileInputStream stream;
        try {
            stream = new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            // Opening failed, so the task ends unsuccessfully with no message and no listener is
            // ever registered.
            postResult(false, null);
            return;
        }
        String message = getContext().getString(R.string.ver_upgrading, name);
        postProgress(message, true);
        device.setOnProgress(progressListener);
        device.readFrom(stream);
    }

    @Override
    public void cancelJobs() {
        super.cancelJobs();
        endUpgrade(false);
    }

    public String getName() {
        return name;
    }
}
