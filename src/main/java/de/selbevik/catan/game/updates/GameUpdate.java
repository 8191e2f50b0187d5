package de.selbevik.catan.game.updates;

import java.io.Serializable;

/**
 * A change of the game that the server sends to the clients.
 */
public interface GameUpdate extends Serializable {
  /**
   * Fixed per record; GameServer picks private updates by record type, not by this value.
   */
  UpdateType getUpdateType();
}
