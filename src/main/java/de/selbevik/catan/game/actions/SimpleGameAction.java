package de.selbevik.catan.game.actions;

/** An action without any further information. */
public record SimpleGameAction(ActionType actionType) implements GameAction {
}
