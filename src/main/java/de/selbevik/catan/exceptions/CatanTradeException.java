package de.selbevik.catan.exceptions;

public class CatanTradeException extends CatanException {
	/**
	 * @param message message to show in the user dialog.
	 */
	public CatanTradeException(String message) {
		super(message);
		// Also keeps the text in the inherited field for the user dialog.
		this.message = message;
	}
}
