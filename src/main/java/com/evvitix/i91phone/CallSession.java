/*
 * Tracks the state of one call at a time and writes it to the call history when it ends. start()
 * fills in the session and copies its type, number, name and start time into callHistoryEntry.
 * progress, ringing and connect only change the status, and connect also records when talking
 * began. disconnect() works out the duration, marks an unanswered incoming call as missed, saves a
 * history row through CallHistoryDataSource and resets all fields, so the same object can be
 * reused for the next call. getSerializable gives a string map of the current state.
 */
package com.evvitix.i91phone;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

public class CallSession {
    private static final String TAG = ".CallSession";

    /**
     * Status codes; only IDLE means there is no call, and getStatusString turns any code it does
     * not know into "idle".
     */
    public static final int CALL_STATUS_IDLE = 100;
    public static final int CALL_STATUS_PROGRESS = 101;
    public static final int CALL_STATUS_RINGING = 102;
    public static final int CALL_STATUS_CONNECTED = 103;

    /**
     * Type codes; MISSED is set here only by disconnect, for an incoming call with zero duration.
     */
    public static final int CALL_TYPE_OUTGOING = 201;
    public static final int CALL_TYPE_INCOMING = 202;
    public static final int CALL_TYPE_MISSED = 203;

    private Context context;

    private CallHistoryDataSource callHistorySource;
    /**
     * One entry object is reused for every call; reset clears its fields instead of replacing it.
     */
    private CallHistoryEntry callHistoryEntry;

    private int status;
    private long sessionId;
    private int type;
    private String remoteNumber;
    private String remoteDisplayName;
    private long createTimestamp;
    private long connectTimestamp;
    private long disconnectTimestamp;
    private long duration;
    private Boolean hold;
    private Boolean mute;
    private Boolean speaker;

    public CallSession(Context context) {
        // The application context is stored instead of the one passed in, so the session does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
        callHistorySource = new CallHistoryDataSource(this.context);
        callHistoryEntry = new CallHistoryEntry();
        reset();
    }

    private void reset() {
        this.status = CALL_STATUS_IDLE;
        // -1 means no session id has been assigned.
        this.sessionId = -1;
        this.type = CALL_TYPE_OUTGOING;
        this.remoteNumber = "";
        this.remoteDisplayName = "";
        this.createTimestamp = 0;
        this.connectTimestamp = 0;
        this.disconnectTimestamp = 0;
        this.duration = 0;
        this.hold = false;
        this.mute = false;
        this.speaker = false;

        callHistoryEntry.setType("outgoing");
        callHistoryEntry.setNumber("");
        callHistoryEntry.setName("");
        callHistoryEntry.setTimestamp(0);
        callHistoryEntry.setDuration(0);
    }

    public void start(int status, long sessionId, int type, String number, String name) {
        this.status = status;
        this.sessionId = sessionId;
        this.type = type;
        this.remoteNumber = number;
        this.remoteDisplayName = name;
        this.createTimestamp = new Date().getTime();

        // A call that is already connected when it starts gets its connect time now, so its
        // duration counts from the start.
        if (this.status == CALL_STATUS_CONNECTED) {
            this.connectTimestamp = new Date().getTime();
        }

        // Any type other than OUTGOING is recorded here as "incoming"; disconnect may later change
        // it to "missed".
        if (this.type == CALL_TYPE_OUTGOING) {
            callHistoryEntry.setType("outgoing");
        } else {
            callHistoryEntry.setType("incoming");
        }
        callHistoryEntry.setNumber(number);
        callHistoryEntry.setName(name);
        callHistoryEntry.setTimestamp(this.createTimestamp);
    }

    public void progress() {
        this.status = CALL_STATUS_PROGRESS;
    }

    public void ringing() {
        this.status = CALL_STATUS_RINGING;
    }

    public void connect() {
        this.status = CALL_STATUS_CONNECTED;
        this.connectTimestamp = new Date().getTime();
    }

    /**
     * Returns the talk time in milliseconds, e.g. connect at 1000 and disconnect at 61000 gives
     * 60000; 0 if the call never connected.
     */
    public long disconnect() {

        // Only a connected call gets a duration; a call that ends while in progress or ringing
        // keeps the 0 set by reset.
        if (this.status == CALL_STATUS_CONNECTED) {
            Log.v(TAG, "Call disconnected");

            this.disconnectTimestamp = new Date().getTime();
            this.duration = this.disconnectTimestamp - this.connectTimestamp;

            Log.v(TAG, "duration: "+this.duration+" ms");
        }

        // An incoming call with zero duration counts as missed, whether it was never answered or
        // was connected and dropped within the same millisecond.
        if (this.type == CALL_TYPE_INCOMING && this.duration == 0) {
            this.type = CALL_TYPE_MISSED;
            callHistoryEntry.setType("missed");
        }

        // An idle session writes nothing, so calling disconnect a second time, or before start,
        // saves no duplicate row and returns 0.
        if (this.status != CALL_STATUS_IDLE) {
            callHistoryEntry.setDuration(this.duration);
            saveCallRecord();
        }

        // reset() clears the duration, so the call's length is kept for the return value.
        long duration = this.duration;
        reset();

        return duration;
    }

    public boolean isIdle() {
        return (this.status == CALL_STATUS_IDLE);
    }

    public int getStatus() {
        return this.status;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    public int getType() {
        return this.type;
    }

    public String getRemoteNumber() {
        return this.remoteNumber;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public String getRemoteDisplayName() {
        return this.remoteDisplayName;
    }

    public void setRemoteDisplayName(String remoteDisplayName) {
        this.remoteDisplayName = remoteDisplayName;
    }

    public long getCreateTimestamp() {
        return this.createTimestamp;
    }

    public long getConnectTimestamp() {
        return this.connectTimestamp;
    }

    public long getDisconnectTimestamp() {
        return this.disconnectTimestamp;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setHold(Boolean hold) {
        this.hold = hold;
    }

    public void setMute(Boolean mute) {
        this.mute = mute;
    }

    public void setSpeaker(Boolean speaker) {
        this.speaker = speaker;
    }

    /**
     * The database is opened and closed around each single write, so the session never holds it
     * open between calls; the entry createEntry returns is not used.
     */
    private void saveCallRecord() {
        callHistorySource.open();
        callHistorySource.createEntry(callHistoryEntry.getType(), callHistoryEntry.getNumber(), callHistoryEntry.getName(), callHistoryEntry.getTimestamp(), callHistoryEntry.getDuration());
        callHistorySource.close();
    }

    /**
     * Unknown codes, including IDLE, fall through to "idle".
     */
    public static String getStatusString(int status) {
        String statusString;
        switch (status) {
            case CALL_STATUS_PROGRESS:
                statusString = "progress";
                break;
            case CALL_STATUS_RINGING:
                statusString = "ringing";
                break;
            case CALL_STATUS_CONNECTED:
                statusString = "connected";
                break;
            default:
                statusString = "idle";
        }
        return statusString;
    }

    /**
     * Any code other than INCOMING or MISSED, including OUTGOING, becomes "outgoing".
     */
    public static String getTypeString(int type) {
        String typeString;
        switch (type) {
            case CALL_TYPE_INCOMING:
                typeString = "incoming";
                break;
            case CALL_TYPE_MISSED:
                typeString = "missed";
                break;
            default:
                typeString = "outgoing";
        }
        return typeString;
    }

    /**
     * Only status, type, the remote party and the hold, mute and speaker flags are included; the
     * session id, timestamps and duration are left out, and the flags become "true" or "false".
     */
    public HashMap<String, String> getSerializable() {
        HashMap<String, String> serializableObject = new HashMap<String, String>();

        serializableObject.put("status", getStatusString(status));
        serializableObject.put("type", getTypeString(type));
        serializableObject.put("remoteNumber", remoteNumber);
        serializableObject.put("remoteDisplayName", remoteDisplayName);
        serializableObject.put("hold", hold.toString());
        serializableObject.put("mute", mute.toString());
        serializableObject.put("speaker", speaker.toString());

        return  serializableObject;
    }
}
