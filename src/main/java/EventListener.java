// event listener interface

public interface EventListener
{
    /**
     * Receives one Command2 per call; implementations decide how to act on it.
     */
    public void handle (Command2 command);
}
