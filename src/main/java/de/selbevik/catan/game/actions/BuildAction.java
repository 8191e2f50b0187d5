package de.selbevik.catan.game.actions;

import de.selbevik.catan.game.Placeable;

/** Builds the placeable at the given flat coordinate. */
public record BuildAction(int coordinate, Placeable placeable) implements GameAction {
}
