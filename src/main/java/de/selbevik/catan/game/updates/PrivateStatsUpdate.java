package de.selbevik.catan.game.updates;

import de.selbevik.catan.game.ResourceType;

/** The new count of one resource that a player holds, meant for that player only. */
public record PrivateStatsUpdate(int playerId, ResourceType resourceType, int value) implements GameUpdate {
  @Override
  public UpdateType getUpdateType() {
    // GameServer sends this type only to the client whose player id matches.
    return UpdateType.STATS_PRIVATE;
  }
}
