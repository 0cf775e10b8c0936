/*
 * Declares the server API as Retrofit calls. Each method returns an unexecuted Call whose body is
 * the parsed result, Void when only success matters, or a raw ResponseBody. Every method except
 * login takes the authentication token first, followed by the ids of the user, place or member it
 * acts on. Callers either run execute() off the main thread, as UserLoader does, or use enqueue()
 * for a callback. A Call object can be run only once.
 */
package cz.milevex.inspotis.model.source;

import cz.milevex.inspotis.model.Contact;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisPlace;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;

import java.io.ByteArrayOutputStream;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

public interface InspotisDataSource {

    /**
     * The only method without a token parameter; its response body is parsed as a plain String.
     */
    Call<String> login(String name, String phoneNumber, String fcmToken, String firebaseUserToken);

    Call<InspotisUser> getMe(String token);

    Call<Void> setMe(String token, InspotisUser user);

    Call<Void> setMeName(String token, String name);

    /**
     * Takes a ByteArrayOutputStream rather than bytes or a file, and returns the unparsed
     * ResponseBody; setPlaceImage has the same shape.
     */
    Call<ResponseBody> setMeImage(String token, ByteArrayOutputStream byteArrayOutputStream);

    Call<Void> setMeFcmToken(String token, String fcmToken);

    Call<Void> removeMe(String token);

    /**
     * Own places come back as InspotisUserPlace with member lists, while places reached through a
     * member, as in getMemberPlaces, are plain InspotisPlace.
     */
    Call<List<InspotisUserPlace>> getPlaces(String token);

    Call<Void> createPlace(String token, InspotisUserPlace place);

    Call<InspotisUserPlace> getPlace(String token, String idPlace);

    Call<Void> setPlace(String token, String idPlace, InspotisUserPlace place);

    Call<Void> removePlace(String token, String idPlace);

    Call<InspotisStatus> getPlaceStatus(String token, String idPlace);

    Call<Void> setPlaceStatus(String token, String idPlace, InspotisStatus status);

    Call<ResponseBody> setPlaceImage(String token, String idPlace, ByteArrayOutputStream byteArrayOutputStream);

    /**
     * Sends a message to the listed user ids.
     */
    Call<ResponseBody> sendMessage(String token, String message, List<String> targetsIds);

    Call<List<InspotisMember>> getMembers(String token);

    Call<InspotisMember> getMember(String token, String idMember);

    Call<List<InspotisPlace>> getMemberPlaces(String token, String idMember);

    Call<InspotisPlace> getMemberPlace(String token, String idMember, String idPlace);

    Call<InspotisStatus> getMemberPlaceStatus(String token, String idMember, String idPlace);

    /**
     * Place membership comes in two kinds, user members and shared members, matching the two lists
     * on InspotisUserPlace. Only user members have a create call here.
     */
    Call<List<InspotisMember>> getPlaceUserMembers(String token, String idPlace);

    Call<InspotisMember> getPlaceUserMember(String token, String idPlace, String idUser);

    Call<Void> removePlaceUserMember(String token, String idPlace, String idUser);

    /**
     * Takes an InspotisPerson, the type getUsersByContacts and getUser return, while the read
     * calls return InspotisMember.
     */
    Call<Void> createPlaceUserMember(String token, String idPlace, InspotisPerson person);

    Call<List<InspotisMember>> getPlaceSharedMembers(String token, String idPlace);

    Call<InspotisMember> getPlaceSharedMember(String token, String idPlace, String idUser);

    Call<Void> removePlaceSharedMember(String token, String idPlace, String idUser);

    Call<List<InspotisPerson>> getUsersByContacts(String token, List<Contact> contacts);

    Call<InspotisPerson> getUser(String token, String idUser);


}
