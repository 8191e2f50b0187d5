package de.selbevik.catan.game.actions;

import de.selbevik.catan.game.ResourceType;

/** Trades resources of one type with the bank for one resource of another type. */
public record TradeAction(ResourceType givingResource, ResourceType receivingResource) implements GameAction {
}
