/*
 * An immutable log entry whose toString joins type, action and description with single spaces.
 */
package epic.mychart.android.library.general;

/**
 * One entry of the audit log: what kind of event, what was done and a description.
 */
public class AuditLogItem
{
    public enum LogType
    {
        StreamingStatusUpdate,
        Other
    }

    public enum CommandActionType
    {
        Put
    }

    private final LogType logType;
    private final CommandActionType actionType;
    private final String description;

    public AuditLogItem(LogType logType, CommandActionType actionType, String description)
    {
        this.logType = logType;
        this.actionType = actionType;
        this.description = description;
    }

    @Override
    public String toString()
    {
        // Example: StreamingStatusUpdate, Put and "Play" give "StreamingStatusUpdate Put Play"; a
        // null field prints as null.
        return logType + " " + actionType + " " + description;
    }
}
