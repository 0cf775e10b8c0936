package cz.milevex.inspotis.model.source.remote;

import com.google.gson.annotations.SerializedName;

import cz.milevex.inspotis.model.Contact;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisPlace;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * This interface serves as Inspotis REST API interface
 */
interface InspotisApi {

    /**
     * Send user's login credentials, name and FCM token.
     * This request has no token header.
     */
    @POST("login")
    Call<String> login(
            @Body LoginCredentials body
    );

    /**
     * Return basic information about user
     */
    @GET("me")
    Call<InspotisUser> getMe(
            @Header("Authorization") String token
    );

    /**
     * Set basic information about user
     */
    @PUT("me")
    Call<Void> setMe(
            @Header("Authorization") String token,
            @Body InspotisUser user
    );

    /**
     * Remove account for existing user
     */
    @DELETE("me")
    Call<Void> removeMe(
            @Header ("Authorization") String token
    );

    /**
     * Set user's name
     */
    @PUT("me/name")
    Call<Void> setMeName(
            @Header("Authorization") String token,
            @Body RequestBody body
    );

    /**
     * Set user's image
     */
    @Multipart
    @POST("me/image")
    Call<ResponseBody> setMeImage(
            @Header("Authorization") String token,
            @Part MultipartBody.Part body
    );

    /**
     * Set user's firebase messaging token
     */
    @PUT("me/fcm_token")
    Call<Void> setMeFcmToken(
            @Header("Authorization") String token,
            @Body RequestBody body
    );

    /**
     * Return all user places owned by the user
     */
    @GET("places")
    Call<List<InspotisUserPlace>> getPlaces(
            @Header("Authorization") String token
    );

    /**
     * Create a new user place
     */
    @POST("places/new")
    Call<Void> createPlace(
            @Header("Authorization") String token,
            @Body InspotisUserPlace body
    );

    /**
     * Return a place owned by the user
     */
    @GET("places/{id_place}")
    Call<InspotisUserPlace> getPlace(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace
    );

    /**
     * Update a place owned by the user
     */
    @PUT("places/{id_place}")
    Call<Void> setPlace(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace,
            @Body InspotisUserPlace body
    );

    /**
     * Remove a place owned by the user
     */
    @DELETE("places/{id_place}")
    Call<Void> removePlace(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace
    );

    /**
     * Set image to the user place owned by the user
     */
    @Multipart
    @POST("places/{id_place}/image")
    Call<ResponseBody> setPlaceImage(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace,
            @Part MultipartBody.Part body
    );

    /**
     * Return the active status of the user place
     */
    @GET("places/{id_place}/status")
    Call<InspotisStatus> getPlaceStatus(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace
    );

    /**
     * Set the active status of the user place
     */
    @PUT("places/{id_place}/status")
    Call<Void> setPlaceStatus(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace,
            @Body InspotisStatus body
    );

    /**
     * Return a list of user members assigned with the place
     */
    @GET("places/{id_place}/user_members")
    Call<List<InspotisMember>> getPlaceUserMembers(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace
    );

    /**
     * Assign a user member with the place
     */
    @POST("places/{id_place}/user_members/new")
    Call<Void> createPlaceUserMember(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace,
            @Body InspotisPerson body
    );

    /**
     * Return a user member assigned with the place
     */
    @GET("places/{id_place}/user_members/{id_user}")
    Call<InspotisMember> getPlaceUserMember(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace,
            @Path("id_user") String idUser
    );

    /**
     * Remove user member assigned with the place
     */
    @DELETE("places/{id_place}/user_members/{id_user}")
    Call<Void> removePlaceUserMember(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace,
            @Path("id_user") String idUser
    );

    /**
     * Return a list of shared members assigned with the place
     */
    @GET("places/{id_place}/shared_members")
    Call<List<InspotisMember>> getPlaceSharedMembers(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace
    );

    /**
     * Return a shared member assigned with the place
     */
    @GET("places/{id_place}/shared_members/{id_user}")
    Call<InspotisMember> getPlaceSharedMember(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace,
            @Path("id_user") String idUser
    );

    /**
     * Remove shared member assigned with the place
     */
    @DELETE("places/{id_place}/shared_members/{id_user}")
    Call<Void> removePlaceSharedMember(
            @Header("Authorization") String token,
            @Path("id_place") String idPlace,
            @Path("id_user") String idUser
    );

    /**
     * Return a list of users which are identified by the contacts sent in the body
     */
    @POST("users/by_contacts")
    Call<List<InspotisPerson>> getUsersByContacts(
            @Header("Authorization") String token,
            @Body List<Contact> body
    );

    /**
     * Return a user
     */
    @GET("users/{id_user}/")
    Call<InspotisPerson> getUser(
            @Header("Authorization") String token,
            @Path("id_user") String idUser
    );

    /**
     * Return a list of members which have assigned or shared places with the user
     */
    @GET("members")
    Call<List<InspotisMember>> getMembers(
            @Header("Authorization") String token
    );

    /**
     * Return a member
     */
    @GET("members/{id_user}/")
    Call<InspotisMember> getMember (
            @Header("Authorization") String token,
            @Path("id_user") String idUser
    );

    /**
     * Return a list of places which are assigned or shared with the member
     */
    @GET("members/{id_user}/places")
    Call<List<InspotisPlace>> getMemberPlaces (
            @Header("Authorization") String token,
            @Path("id_user") String idUser
    );

    /**
     * Return a place assigned or shared with the member
     */
    @GET("members/{id_user}/places/{id_place}")
    Call<InspotisPlace> getMemberPlace (
            @Header("Authorization") String token,
            @Path("id_user") String idUser,
            @Path("id_place") String idPlace
    );

    /**
     * Return an active status of the place assigned or shared with the member
     */
    @GET("members/{id_user}/places/{id_place}/status")
    Call<InspotisStatus> getMemberPlaceStatus (
            @Header("Authorization") String token,
            @Path("id_user") String idUser,
            @Path("id_place")String idPlace
    );

    /**
     * Send message to a list of targets (members' ids).
     */
    @POST("message")
    Call<ResponseBody> sendMessage (
            @Header("Authorization") String token,
            @Body Message body
    );

    /**
     * POJO for login request
     */
    class LoginCredentials {
        /**
         * Gson writes each field under the snake_case key given here, so these names must match
         * what the server expects, not the Java field names.
         */
        @SerializedName("firebase_user_token")
        public String firebaseUserToken;

        /**
         * Firebase Cloud Messaging token of the device, sent at login so the server can push
         * messages to it.
         */
        @SerializedName("fcm_token")
        public String fcmToken;

        @SerializedName("name")
        public String name;

        /**
         * A null field is left out of the JSON entirely, since Gson skips nulls by default.
         */
        @SerializedName("phone_number")
        public String phoneNumber;
    }

    /**
     * POJO for message request
     */
    class Message {
        /**
         * Serialized as {"message": ..., "targets_ids": [...]}; renaming the Java fields does not
         * change the wire format.
         */
        @SerializedName("message")
        public String message;

        /**
         * Ids of the members that receive the message; an empty list is sent as an empty JSON
         * array.
         */
        @SerializedName("targets_ids")
        public List<String> targetsIds;
    }


}
