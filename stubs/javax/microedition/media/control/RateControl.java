// Stand-in for JSR-135's RateControl, which MicroEmulator's API jar lacks: only the members the game calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control
{
    int getMinRate();

    int getMaxRate();

    int setRate(int millirate);
}
