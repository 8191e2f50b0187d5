/*
 * Unchecked base for game errors; also keeps the message in a protected field.
 */
package de.selbevik.catan.exceptions;

public abstract class CatanException extends RuntimeException
{
    protected String message;

    public CatanException(String message)
    {
        super(message);
        this.message = message;
    }
}
