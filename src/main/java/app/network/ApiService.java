package app.network;

import P2.I_2;

import a3.d_2;

import melmelor.magnum.me.il2bosmap.bosservice.MapListResponse;
import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;
import melmelor.magnum.me.il2bosmap.bosservice.SquadListResponse;
import melmelor.magnum.me.il2bosmap.bosservice.UserListResponse;
import melmelor.magnum.me.il2bosmap.entities.Route;
import melmelor.magnum.me.il2bosmap.entities.Token;
import melmelor.magnum.me.il2bosmap.entities.UserCredentials;

import c3.a_2;
import c3.f_2;
import c3.o_2;
import c3.s_2;
import c3.t_2;
import c3.w_2;

/**
 * Each name in braces in a path matches the name on one parameter annotation of the same method.
 * Renaming either side alone breaks the match.
 */
public interface ApiService {
    @o_2("signup")
    d_2<ServerResponse> signUp(@a_2 UserCredentials credentials);

    @o_2("login")
    d_2<ServerResponse> login(@a_2 UserCredentials credentials);

    @o_2("user/update_token")
    d_2<ServerResponse> updateToken(@a_2 Token token);

    @f_2("maps/list")
    d_2<MapListResponse> listMaps();

    /**
     * Unlike the squad calls, the map id is not part of the path. It is passed under the name
     * "map".
     */
    @f_2("maps/download")
    @w_2
    d_2<I_2> downloadMap(@t_2("map") String mapId);

    @f_2("squads/list")
    d_2<SquadListResponse> listSquads();

    @f_2("squads/{squad}/users")
    d_2<UserListResponse> listSquadUsers(@s_2("squad") int squadId);

    @o_2("squads/create/{name}")
    d_2<ServerResponse> createSquad(@s_2("name") String name);

    @o_2("squads/{squad}/share")
    d_2<ServerResponse> shareSquad(@s_2("squad") int squadId, @a_2 Route route);

    /**
     * The invited user is passed as a String, while kickUser and makeOwner take an int id.
     */
    @o_2("squads/{squad}/invite/{user}")
    d_2<ServerResponse> inviteUser(@s_2("squad") int squadId, @s_2("user") String user);

    @o_2("squads/{squad}/join")
    d_2<ServerResponse> joinSquad(@s_2("squad") int squadId);

    @o_2("squads/{squad}/leave")
    d_2<ServerResponse> leaveSquad(@s_2("squad") int squadId);

    @o_2("squads/{squad}/disband")
    d_2<ServerResponse> disbandSquad(@s_2("squad") int squadId);

    @o_2("squads/{squad}/reject")
    d_2<ServerResponse> rejectSquad(@s_2("squad") int squadId);

    @o_2("squads/{squad}/kick/{user}")
    d_2<ServerResponse> kickUser(@s_2("squad") int squadId, @s_2("user") int userId);

    @o_2("squads/{squad}/make_owner/{user}")
    d_2<ServerResponse> makeOwner(@s_2("squad") int squadId, @s_2("user") int userId);
}
