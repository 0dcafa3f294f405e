/*
 * Checked exception carrying only a message string, with no cause or code.
 */
package com.calletor.camera.jkpmirrorcamera.billing;

public class MessageException extends Exception
{
    public MessageException(String message)
    {
        super(message);
    }
}
