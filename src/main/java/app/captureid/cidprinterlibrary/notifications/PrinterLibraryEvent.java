/*
 * One library notification. It records the sender, the action it concerns (LibraryActionType), the
 * outcome (EventType), a message, an error code and an optional ResultClass payload. The
 * constructors differ in which of these they accept: only the first takes an error code, and only
 * the last two take a payload. toJSONObject and toJSONArray turn the event into JSON for
 * listeners, writing enums as their explicit numeric codes. A JSONException during serialization
 * is logged and the partly filled object is kept instead of being thrown.
 */
package app.captureid.cidprinterlibrary.notifications;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterLibraryEvent {

    /**
     * Library action types.
     */
    public enum LibraryActionType {
        /**
         * Every constant carries an explicit code, so inserting or reordering constants leaves the
         * numbers already sent over JSON unchanged.
         */
        NONE(0),
        INITIALIZE(1),
        BLUETOOTH_INITIALIZE(2),
        BLUETOOTH_ENABLE(3),
        BLUETOOTH_DISABLE(4),
        DISCOVER_START(5),
        DISCOVER_DETECT(6),
        DISCOVER_FINISH(7),
        CONNECT(8),
        DISCONNECT(9),
        PRINT(10),
        STATUS(11),
        CONFIGURE(12),
        BLUETOOTH_TURNED_OFF(13),
        BLUETOOTH_TURNED_ON(14),
        LICENSE_ACTIVATION(15),
        FILEUPLOAD(16),
        EXCEPTION(17);

        public final int value;
        LibraryActionType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public EventType eventType;
    public String message;
    public final int error;
    public ResultClass data;
    public final LibraryActionType action;
    public final Object sender;

    /**
     * The only constructor that takes an error code. It always sets the action to NONE and leaves
     * data null.
     */
    public PrinterLibraryEvent(Object sender, EventType type, String message, int error)
    {
        this.action = LibraryActionType.NONE;
        this.eventType = type;
        this.message = message;
        this.error = error;
        this.sender = sender;
    }

    /**
     * The error is fixed at 0 and data stays null. Only these constructors set error, and it is
     * final afterwards.
     */
    public PrinterLibraryEvent(Object sender, EventType type, LibraryActionType action, String message)
    {
        this.eventType = type;
        this.message = message;
        this.error = 0;
        this.action = action;
        this.sender = sender;
    }

    /**
     * The message is set to "" rather than null, so the "message" key is still written.
     */
    public PrinterLibraryEvent(Object sender, EventType type, LibraryActionType action, ResultClass data)
    {
        this.eventType = type;
        this.message = "";
        this.error = 0;
        this.data = data;
        this.action = action;
        this.sender = sender;
    }

    public PrinterLibraryEvent(Object sender, EventType type, LibraryActionType action, String message, ResultClass result)
    {
        this.eventType = type;
        this.message = message;
        this.error = 0;
        this.action = action;
        this.data = result;
        this.sender = sender;
    }

    public void setEventType(EventType value) {
        eventType = value;
    }
    public EventType getEventType() {
        return eventType;
    }

    public String getMessage() {
        return message;
    }
    public void setMessage(String value) {
        message = value;
    }

    public int getError() {
        return error;
    }

    public ResultClass getData() {
        return data;
    }

    public LibraryActionType getAction() {
        return action;
    }

    /**
     * Returns only the sender's simple class name, e.g. "BluetoothConnector" for an instance of
     * that class. The sender must be non-null.
     */
    public String getSender() {
        return sender.getClass().getSimpleName();
    }

    /**
     * Outcome codes 0 to 2, written as "type" in the JSON.
     */
    public enum EventType {
        SUCCESS(0),
        NOTIFY(1),
        FAILED(2);

        public final int value;
        EventType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public JSONObject toJSONObject()
    {
        JSONObject obj = new JSONObject();
        // If a put fails, the remaining keys are skipped and the object built so far is returned.
        try {
            obj.put("sender", getSender());
            obj.put("message", this.message);
            obj.put("error", this.error);
            obj.put("action", this.action.getValue());
            obj.put("type", this.eventType.getValue());
            ResultClass result = this.data;
            if (result != null) {
                // Nests the payload's own toJSONObject result under "data". A subclass that
                // returns null from toJSONObject leaves no usable data here.
                obj.put("data", result.toJSONObject());
            }
        } catch (JSONException ex)
        {
            Log.d("PrinterLibraryEvent","toJSONObject: " + ex.getMessage());
        }
        return obj;
    }

    /**
     * Differs from toJSONObject: it omits "sender", nests the payload through
     * ResultClass.toJSONArray, and wraps the single event object in a one-element array.
     */
    public JSONArray toJSONArray()
    {
        JSONArray jarray = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            obj.put("message", this.message);
            obj.put("error", this.error);
            obj.put("action", this.action.getValue());
            obj.put("type", this.eventType.getValue());
            ResultClass result = this.data;
            if (result != null) {
                obj.put("data", result.toJSONArray());
            }
        } catch (JSONException ex)
        {
            Log.d("PrinterLibraryEvent","toJSONArray: " + ex.getMessage());
        }
        jarray.put(obj);
        return jarray;
    }
}
