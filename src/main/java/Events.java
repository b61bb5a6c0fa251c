/**
 * Work the menu flow hands the host on every update of a pending transition.
 */
public class Events
{
    public static void process()
    {
        // While a transition loads, TitleScreen.tick does not run to mark the time, so the
        // loading frames would count as play on the trial clock; they are skipped here instead.
        GameMidlet.markTimeReset();
    }
}
