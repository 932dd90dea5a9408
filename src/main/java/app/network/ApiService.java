/*
 * Declares the backend's HTTP endpoints for Retrofit, which ApiProvider turns into an
 * implementation. Each method returns a Call that the caller executes or enqueues. Paths resolve
 * against the base URL set there, and bodies go through the JSON converter factory set there.
 */
package app.network;

import okhttp3.ResponseBody;

import retrofit2.Call;

import melmelor.magnum.me.il2bosmap.bosservice.MapListResponse;
import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;
import melmelor.magnum.me.il2bosmap.bosservice.SquadListResponse;
import melmelor.magnum.me.il2bosmap.bosservice.UserListResponse;
import melmelor.magnum.me.il2bosmap.entities.Route;
import melmelor.magnum.me.il2bosmap.entities.Token;
import melmelor.magnum.me.il2bosmap.entities.UserCredentials;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ApiService {
    @POST("signup")
    Call<ServerResponse> signUp(@Body UserCredentials credentials);

    @POST("login")
    Call<ServerResponse> login(@Body UserCredentials credentials);

    @POST("user/update_token")
    Call<ServerResponse> updateToken(@Body Token token);

    @GET("maps/list")
    Call<MapListResponse> listMaps();

    /**
     * Streaming lets the map file be read from the response body as it arrives rather than loaded
     * into memory first; the map id goes in the map query parameter.
     */
    @GET("maps/download")
    @Streaming
    Call<ResponseBody> downloadMap(@Query("map") String mapId);

    @GET("squads/list")
    Call<SquadListResponse> listSquads();

    /**
     * Path values are substituted into the URL, so listSquadUsers(7) requests squads/7/users.
     */
    @GET("squads/{squad}/users")
    Call<UserListResponse> listSquadUsers(@Path("squad") int squadId);

    /**
     * The name is placed in the path, URL-encoded by Retrofit, and is not sent as a body.
     */
    @POST("squads/create/{name}")
    Call<ServerResponse> createSquad(@Path("name") String name);

    @POST("squads/{squad}/share")
    Call<ServerResponse> shareSquad(@Path("squad") int squadId, @Body Route route);

    /**
     * The invited user is given as a string here, while kickUser and makeOwner take a numeric user
     * id.
     */
    @POST("squads/{squad}/invite/{user}")
    Call<ServerResponse> inviteUser(@Path("squad") int squadId, @Path("user") String user);

    @POST("squads/{squad}/join")
    Call<ServerResponse> joinSquad(@Path("squad") int squadId);

    @POST("squads/{squad}/leave")
    Call<ServerResponse> leaveSquad(@Path("squad") int squadId);

    @POST("squads/{squad}/disband")
    Call<ServerResponse> disbandSquad(@Path("squad") int squadId);

    @POST("squads/{squad}/reject")
    Call<ServerResponse> rejectSquad(@Path("squad") int squadId);

    @POST("squads/{squad}/kick/{user}")
    Call<ServerResponse> kickUser(@Path("squad") int squadId, @Path("user") int userId);

    @POST("squads/{squad}/make_owner/{user}")
    Call<ServerResponse> makeOwner(@Path("squad") int squadId, @Path("user") int userId);
}
