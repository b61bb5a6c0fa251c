/**
 * Pause requests read by the game loop: when set it sleeps two seconds, and two more on the next
 * pass.
 */
public class DCSkull
{
    public static boolean pauseRequested;
    public static boolean pauseFollowUp;
}
