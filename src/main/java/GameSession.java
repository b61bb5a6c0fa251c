/**
 * Whether a game session is running; the session clears it when its state stack empties.
 */
public class GameSession
{
    public static boolean running;
}
