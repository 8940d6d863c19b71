package app.captureid.cidprinterlibrary.exceptions;

/***
 * Broken Pipe exception, carrying the object that raised it
 */
public class BrokenPipeException extends Exception {

    /**
     * Object that raised the exception; getSender returns the same reference.
     */
    public final Object sender;
    public BrokenPipeException(Object sender, String message) {
        super(message);
        this.sender = sender;
    }


    public Object getSender(){
        return sender;
    }

}
