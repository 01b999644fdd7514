/*
 * Keeps two listener lists, one for decoded data objects and one for a boolean state, and fans
 * events out to them; subclasses supply the DeviceSession and call dispatchData and dispatchState.
 * Each list is guarded by its own monitor, and dispatch iterates a snapshot. newTransfer builds a
 * Transport that passes reads and stops to the session. It turns progress data into a percentage
 * callback by registering a forwarder as a data listener.
 */
package app.protocol;

import app.bluetooth3.Transport;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class Observable {

   private final List<Function1<Object, Unit>> dataListeners =
         new ArrayList<Function1<Object, Unit>>();

   private final List<Function1<? super Boolean, Unit>> stateListeners =
         new ArrayList<Function1<? super Boolean, Unit>>();

   // Transport

   public abstract DeviceSession getTransport();

   /**
    * Bound to one channel; each instance keeps its own callback and its own forwarder.
    */
   private final class UploadTask implements Transport {

      private final int channelId;

      public UploadTask(int channelId) {

         this.channelId = channelId;
      }

      private Function1<? super Integer, Unit> callback;

      @Override
      public void removeOnProgress(Function1<? super Integer, Unit> l) {

         // Removes one registration of the forwarder, and each setOnProgress call adds one.
         // Clearing callback stops the percentages even if a registration remains.
         removeDataListener(progressForwarder);
         callback = null;
      }

      @Override
      public void setOnProgress(Function1<? super Integer, Unit> cb) {

         callback = cb;
         addDataListener(progressForwarder);
      }

      @Override
      public void disconnect() {
         getTransport().stop();
      }

      @Override
      public void readFrom(final InputStream is) {

         getTransport().loadChunks(channelId, is);
      }

      // Reports transfer progress to the callback as a percentage
      private final Function1<Object, Unit> progressForwarder =
            new Function1<Object, Unit>() {
               public void onProgress(Object p) {
                  if (p instanceof Coordinate) {
                     final Function1<? super Integer, Unit> cb = callback;
                     if (cb != null) {
                        final Coordinate c = (Coordinate) p;
                        // Multiplying before dividing keeps the fraction, so x 30 of y 120 gives
                        // 25.
                        int proc = (int) (100 * c.x / c.y);
                        cb.invoke(proc);
                     }
                  }
               }

               @Override
               public Unit invoke(Object p) {
                  onProgress(p);
                  return Unit.INSTANCE;
               }
            };

   }

   public final Transport newTransfer(int channelId) {
      return new UploadTask(channelId);
   }

   /**
    * Listeners run while the lock is held, over a copy of the list, so a listener may add or remove
    * data listeners from inside the loop; the change applies from the next dispatch.
    */
   protected final void dispatchData(Object object) {
      synchronized (dataListeners) {
         for (Function1<Object, Unit> l1 : new ArrayList<>(dataListeners)) {
            l1.invoke(object);
         }
         Unit unit = Unit.INSTANCE;
      }
   }

   /**
    * Same snapshot-under-lock pattern as dispatchData, applied to the state listeners.
    */
   protected final void dispatchState(boolean ok) {

      synchronized (stateListeners) {
         for (Function1<? super Boolean, Unit> l1 : new ArrayList<>(stateListeners)) {
            l1.invoke(ok);
         }
         Unit unit = Unit.INSTANCE;
      }
   }

   /**
    * Duplicates are allowed, so a listener added twice is called twice per dispatch.
    */
   public final void addDataListener(Function1<Object, Unit> cb) {
      synchronized (dataListeners) {
         dataListeners.add(cb);
      }
   }

   public final void addStateListener(Function1<? super Boolean, Unit> cb) {
      synchronized (stateListeners) {
         stateListeners.add(cb);
      }
   }

   public final void removeDataListener(Function1<Object, Unit> cb) {
      synchronized (dataListeners) {
         dataListeners.remove(cb);
      }
   }

   public final void removeStateListener(Function1<? super Boolean, Unit> cb) {
      synchronized (stateListeners) {
         stateListeners.remove(cb);
      }
   }

}
