/*
 * Lists the states of a recording job and maps the integer codes used for them onto the enum. The
 * codes are not contiguous: 0 to 6 and 9 for the regular states, and a set of negative values for
 * the others. Because ordinals do not match codes (RC_JOB_STATUS_TEST has ordinal 7 but code 9),
 * callers must convert through fromInteger, not ordinal() or values().
 */
package de.fenrorel.player;

public enum recordingStatus {
    RC_JOB_STATUS_PLANNED,
    RC_JOB_STATUS_RUNNING,
    RC_JOB_STATUS_DONE,
    RC_JOB_STATUS_DONE_BUT_CAPPED,
    RC_JOB_STATUS_CANCELLED,
    RC_JOB_STATUS_PLANNED_BUT_CAPPED,
    RC_JOB_STATUS_POSTPROCESSING,
    RC_JOB_STATUS_TEST,
    RC_JOB_STATUS_STREAM_NOT_REACHABLE,
    RC_JOB_STATUS_CONNECTION_LOST,
    RC_JOB_STATUS_END_TIME_ALREADY_REACHED,
    RC_JOB_STATUS_STREAM_URL_NOT_FOUND,
    RC_JOB_STATUS_STORAGE_LIMIT_REACHED,
    RC_JOB_STATUS_OVERLAPPED,
    RC_JOB_STATUS_OVERLAPPED_ARCHIVE,
    RC_JOB_STATUS_UNKNOWN_ERROR,
    RC_JOB_STATUS_NOT_PLANNED;


    //--------------------------------------------------------------------------------------------------
    public static recordingStatus fromInteger(int x) {
        // For example 9 gives RC_JOB_STATUS_TEST and -50 gives RC_JOB_STATUS_UNKNOWN_ERROR. Any
        // code not listed, such as 7, 8 or -1, falls through to null, so callers must handle a
        // null result.
        switch(x) {
            case 0:
                return RC_JOB_STATUS_PLANNED;
            case 1:
                return RC_JOB_STATUS_RUNNING;
            case 2:
                return RC_JOB_STATUS_DONE;
            case 3:
                return RC_JOB_STATUS_DONE_BUT_CAPPED;
            case 4:
                return RC_JOB_STATUS_CANCELLED;
            case 5:
                return RC_JOB_STATUS_PLANNED_BUT_CAPPED;
            case 6:
                return RC_JOB_STATUS_POSTPROCESSING;
            case 9:
                return RC_JOB_STATUS_TEST;

            case -2:
                return RC_JOB_STATUS_STREAM_NOT_REACHABLE;
            case -3:
                return RC_JOB_STATUS_CONNECTION_LOST;
            case -4:
                return RC_JOB_STATUS_END_TIME_ALREADY_REACHED;
            case -5:
                return RC_JOB_STATUS_STREAM_URL_NOT_FOUND;
            case -6:
                return RC_JOB_STATUS_STORAGE_LIMIT_REACHED;
            case -7:
                return RC_JOB_STATUS_OVERLAPPED;
            case -8:
                return RC_JOB_STATUS_OVERLAPPED_ARCHIVE;
            case -50:
                return RC_JOB_STATUS_UNKNOWN_ERROR;
            case -99:
                return RC_JOB_STATUS_NOT_PLANNED;
        }

        // unknown type
        return null;
    }
}
