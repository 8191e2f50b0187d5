/*
 * A build rule was broken; thrown by Game's placement checks.
 */
package de.selbevik.catan.exceptions;

public class CatanBuildException extends CatanException
{

    public CatanBuildException(String message)
    {
        super(message);
        this.message = message;
    }
}
