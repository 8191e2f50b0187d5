/*
 * The action is not allowed now, such as building before rolling.
 */
package de.selbevik.catan.exceptions;

public class CatanIllegalActionException extends CatanException
{

    public CatanIllegalActionException(String message)
    {
        super(message);
        this.message = message;
    }
}
