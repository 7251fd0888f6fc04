/*
 * Gives names to the integer what of the engine messages that MyChartManager forwards. Each
 * constant carries the LmiEngine code it stands for, and valueOf(int) turns a Message.what back
 * into a constant. UNKNOWN_MESSAGE is the fallback for codes that none of the constants match.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import com.vidyo.LmiDeviceManager.LmiEngine;

/**
 * The engine events that MyChartManager hands to the visit's handler, with the engine's codes.
 */
public enum VidyoHandlerMessageType
{
    LOGIN_SUCCESSFUL(LmiEngine.LOGIN_SUCCESSFUL),
    LOGOUT(LmiEngine.LOGOUT),
    CALL_STARTED(LmiEngine.CALL_STARTED),
    CALL_ENDED(LmiEngine.CALL_ENDED),
    SHOW_VIDEO(LmiEngine.SHOW_VIDEO),
    SHOW_WAITINGROOM(LmiEngine.SHOW_WAITINGROOM),
    MSG_BOX(LmiEngine.MSG_BOX),
    SWITCH_CAMERA(LmiEngine.SWITCH_CAMERA),
    LINKENDPOINT_SUCCESSFUL(LmiEngine.LINKENDPOINT_SUCCESSFUL),
    MUTE_AUDIO(LmiEngine.MUTE_AUDIO),
    UNMUTE_AUDIO(LmiEngine.UNMUTE_AUDIO),
    MUTE_VIDEO(LmiEngine.MUTE_VIDEO),
    UNMUTE_VIDEO(LmiEngine.UNMUTE_VIDEO),
    SERVER_MUTED_VIDEO(LmiEngine.SERVER_MUTED_VIDEO),
    SERVER_MUTED_AUDIO(LmiEngine.SERVER_MUTED_AUDIO),
    VIDYO_ERROR(LmiEngine.ERROR),
    VIDYO_KICKED_OUT(LmiEngine.KICKED_OUT),
    VIDYO_LOST_CONNECTION(LmiEngine.LOST_CONNECTION),
    UNKNOWN_MESSAGE(-1);

    private final int value;

    VidyoHandlerMessageType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Never null: a value no constant has gives UNKNOWN_MESSAGE.
     */
    public static VidyoHandlerMessageType valueOf(int value)
    {
        // This overloads the enum's built-in valueOf(String) by parameter type. It scans the
        // constants in order, so if two of them shared a code, the first one declared would win.
        for (VidyoHandlerMessageType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        return UNKNOWN_MESSAGE;
    }
}
