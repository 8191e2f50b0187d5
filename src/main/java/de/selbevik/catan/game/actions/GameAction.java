package de.selbevik.catan.game.actions;

import java.io.Serializable;

/**
 * An action a client asks the server to perform in the game.
 */
public sealed interface GameAction extends Serializable permits SimpleGameAction, BuildAction, TradeAction {
}
