/*
 * Member record mapped from JSON by Gson. It has the person fields inherited from InspotisPerson
 * plus the list of places read from the "places" key.
 */
package cz.milevex.inspotis.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InspotisMember extends InspotisPerson {

    @SerializedName("places")
    public List<InspotisPlace> places;

    /**
     * Starts with an empty list, so code that builds a member this way can add places without a
     * null check.
     */
    public InspotisMember() {
        super();
        places = new ArrayList<>();
    }

    public InspotisMember(String idUser, String name, String phoneNumber, String imageUrl, String imageTimestamp,
                          List<InspotisPlace> places) {
        super(idUser, name, phoneNumber, imageUrl, imageTimestamp);
        // Keeps the caller's list reference, so later changes to that list show up here and a null
        // argument stays null.
        this.places = places;
    }

    public List<InspotisPlace> getPlaces() {
        return places;
    }

    public void setPlaces(List<InspotisPlace> places) {
        this.places = places;
    }
}
