/*
 * Place as seen by its owner. It adds two Gson-mapped member lists, "user_members" and
 * "shared_members", to the InspotisPlace fields. These lists match the two kinds of place
 * membership in the server API.
 */
package cz.milevex.inspotis.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InspotisUserPlace extends InspotisPlace {
    @SerializedName("user_members")
    public List<InspotisMember> userMembers;
    @SerializedName("shared_members")
    public List<InspotisMember> sharedMembers;

    /**
     * Both lists start empty, so a place built in code can take members without null checks.
     */
    public InspotisUserPlace() {
        super();
        userMembers = new ArrayList<>();
        sharedMembers = new ArrayList<>();
    }

    /**
     * Passes the place fields on to InspotisPlace in the same order; only the two member lists are
     * stored here.
     */
    public InspotisUserPlace(String idPlace, String name,
                             double latitude, double longitude, int radius,
                             String imageUrl, String imageTimestamp, String idUserCreator, InspotisStatus status,
                             List<InspotisMember> userMembers, List<InspotisMember> sharedMembers) {
        super(idPlace, name, latitude, longitude, radius, imageUrl, imageTimestamp, idUserCreator, status);
        // Stores the given lists by reference, so changes the caller makes to them stay visible
        // and null arguments stay null.
        this.userMembers = userMembers;
        this.sharedMembers = sharedMembers;
    }

    public List<InspotisMember> getUserMembers() {
        return userMembers;
    }

    public void setUserMembers(List<InspotisMember> userMembers) {
        this.userMembers = userMembers;
    }

    public List<InspotisMember> getSharedMembers() {
        return sharedMembers;
    }

    public void setSharedMembers(List<InspotisMember> sharedMembers) {
        this.sharedMembers = sharedMembers;
    }


}
