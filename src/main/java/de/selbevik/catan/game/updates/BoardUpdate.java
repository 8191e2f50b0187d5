package de.selbevik.catan.game.updates;

import de.selbevik.catan.game.BoardObject;

/** A board object now stands at the given flat coordinate. */
public record BoardUpdate(int coordinate, BoardObject boardObject) implements GameUpdate {
  @Override
  public UpdateType getUpdateType() {
    // Each update record reports exactly one constant of UpdateType.
    return UpdateType.BOARD;
  }
}
