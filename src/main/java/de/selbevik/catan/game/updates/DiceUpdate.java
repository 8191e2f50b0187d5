package de.selbevik.catan.game.updates;

/** The sum of the two dice just rolled. */
public record DiceUpdate(int dice) implements GameUpdate {
  @Override
  public UpdateType getUpdateType() {
    // The sum of two dice, so from 2 to 12, as GameTest checks.
    return UpdateType.DICE;
  }
}
