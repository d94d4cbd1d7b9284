/*
 * Keeps whitelist listeners through weak references, so registering a listener does not keep it
 * alive. Each signal method calls every listener that is still reachable and prunes cleared
 * references as it goes. The set is a HashSet, so listeners are called in no fixed order.
 */
package dk.jalrolix.phg.device_communication.manager;

import com.lanlalor.btmanager.PhdInformation;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Dispatches whitelist events to the registered listeners.
 */
public class WhitelistListenerHandler {

  private final HashSet<WeakReference<WhitelistListener>> whitelistListeners =
      new HashSet<>(); // Cleared references are removed while iterating

  void addWhitelistListener(WhitelistListener whitelistListener) {
    // WeakReference compares by identity, so adding the same listener twice creates two entries,
    // and it then receives each event twice.
    whitelistListeners.add(new WeakReference<>(whitelistListener));
  }

  void removeWhitelistListener(WhitelistListener whitelistListener) {
    for (Iterator<WeakReference<WhitelistListener>> iterator = whitelistListeners.iterator(); iterator.hasNext(); ) {
      WeakReference<WhitelistListener> next = iterator.next();
      WhitelistListener listener = next.get();
      // Removes every entry for the given listener, matched by identity, and also prunes any
      // cleared references it passes.
      if (listener == null || listener == whitelistListener) {
        iterator.remove();
      }
    }
  }

  void signalPhdAdded(PhdInformation phd, boolean bondingActive) {
    signalWhitelistListeners((WhitelistListener e) -> e.phdAdded(phd, bondingActive));
  }

  void signalPhdDeleted(PhdInformation phd) {
    signalWhitelistListeners((WhitelistListener e) -> e.phdDeleted(phd));
  }

  void signalPhdUpdated(PhdInformation phd, boolean bondingActive) {
    signalWhitelistListeners((WhitelistListener e) -> e.phdUpdated(phd, bondingActive));
  }

  private void signalWhitelistListeners(Consumer<WhitelistListener> task) {
    for (Iterator<WeakReference<WhitelistListener>> iterator = whitelistListeners.iterator(); iterator.hasNext(); ) {
      WeakReference<WhitelistListener> next = iterator.next();
      WhitelistListener listener = next.get();
      if (listener == null) {
        iterator.remove();
      } else {
        // A listener must not add or remove listeners from inside this call, because the set is
        // being iterated.
        task.accept(listener);
      }
    }
  }
}
