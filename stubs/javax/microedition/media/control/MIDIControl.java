// Stand-in for JSR-135's MIDIControl, which MicroEmulator's API jar lacks: only the member the game calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control
{
    void setChannelVolume(int channel, int volume);
}
