/*
 * Connection failure carrying its message; unchecked like every CatanException.
 */
package de.selbevik.catan.exceptions;

public class CatanConnectException extends CatanException
{
    public CatanConnectException(String message)
    {
        super(message);
        this.message = message;
    }
}
