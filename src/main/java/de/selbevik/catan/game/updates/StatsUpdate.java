package de.selbevik.catan.game.updates;

/** A new value of one of a player's public statistics. */
public record StatsUpdate(int playerId, StatsType type, int value) implements GameUpdate {
  @Override
  public UpdateType getUpdateType() {
    // Unlike PrivateStatsUpdate, this one goes to every connected client.
    return UpdateType.STATS;
  }
}
