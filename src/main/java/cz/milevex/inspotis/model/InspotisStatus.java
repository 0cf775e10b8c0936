/*
 * Presence record that says whether someone is in or out of a place and whether the change was
 * manual or automatic, with a timestamp string. Gson maps its fields to the "timestamp", "type"
 * and "id_status" JSON keys. The string constants are the wire names that the String constructor
 * turns into TypeEnum values.
 */
package cz.milevex.inspotis.model;

import com.google.gson.annotations.SerializedName;

public class InspotisStatus {
    public static final String TYPE_IN_MANUAL_STRING = "IN_MANUAL";
    public static final String TYPE_IN_AUTO_STRING = "IN_AUTO";
    public static final String TYPE_OUT_MANUAL_STRING = "OUT_MANUAL";
    public static final String TYPE_OUT_AUTO_STRING = "OUT_AUTO";

    public enum TypeEnum {
        IN_AUTO,
        IN_MANUAL,
        OUT_AUTO,
        OUT_MANUAL
    }

    @SerializedName("timestamp")
    public String timeStamp;
    @SerializedName("type")
    public TypeEnum type;
    /**
     * Neither constructor nor any setter here assigns it; it comes from the id_status JSON key.
     */
    @SerializedName("id_status")
    public String idStatus;

    /**
     * Matches the wire names exactly and case-sensitively. "IN_AUTO" gives IN_AUTO, while
     * "in_auto" or any unknown string leaves type null. A null string throws NullPointerException.
     */
    public InspotisStatus(String timeStamp, String type) {
        this.timeStamp = timeStamp;
        if (type.equals(TYPE_IN_AUTO_STRING)) {
            this.type = TypeEnum.IN_AUTO;
        }
        if (type.equals(TYPE_IN_MANUAL_STRING)) {
            this.type = TypeEnum.IN_MANUAL;
        }
        if (type.equals(TYPE_OUT_AUTO_STRING)) {
            this.type = TypeEnum.OUT_AUTO;
        }
        if (type.equals(TYPE_OUT_MANUAL_STRING)) {
            this.type = TypeEnum.OUT_MANUAL;
        }
    }

    public InspotisStatus(String timeStamp, TypeEnum type) {
        this.timeStamp = timeStamp;
        this.type = type;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public TypeEnum getType() {
        return type;
    }

    public void setType(TypeEnum type) {
        this.type = type;
    }

    /**
     * True for both in types, manual or automatic. False for the two out types and for a null
     * type.
     */
    public boolean isIn() {
        return getType() == TypeEnum.IN_MANUAL || getType() == TypeEnum.IN_AUTO;
    }
}
