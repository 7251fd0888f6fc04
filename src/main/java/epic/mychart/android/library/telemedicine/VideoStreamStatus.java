/*
 * The codes run from 0 to 4 in declaration order, and StreamingStatusService sends a missing value
 * as 0, which is Undefined.
 */
package epic.mychart.android.library.telemedicine;

/**
 * The streaming states of a visit. getValue is what the web service is sent.
 */
public enum VideoStreamStatus
{
    Undefined(0),
    Play(1),
    PauseVideoOriginator(2),
    PauseAudioOriginator(3),
    PauseBothOriginator(4);

    private final int value;

    VideoStreamStatus(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
