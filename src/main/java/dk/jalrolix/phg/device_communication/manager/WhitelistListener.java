package dk.jalrolix.phg.device_communication.manager;

import com.lanlalor.btmanager.PhdInformation;

/**
 * Callback class for whitelist changes.
 */
public interface WhitelistListener {

  /**
   * Handles a new device being added to the whitelist.
   *
   * @param aPhdInformation  the device that was added to the whitelist
   * @param aBondingActive flag passed along with the added device
   */
  void phdAdded(PhdInformation aPhdInformation, boolean aBondingActive);


  /**
   * Handles a device being deleted from the whitelist.
   *
   * @param aPhdInformation the device that was deleted.
   */
  void phdDeleted(PhdInformation aPhdInformation);

  /**
   * Handles updates to already whitelisted devices.
   *
   * @param aPhdInformation    the device that was updated.
   * @param aBondingActive flag passed along with the updated device
   */
  void phdUpdated(PhdInformation aPhdInformation, boolean aBondingActive);
}
