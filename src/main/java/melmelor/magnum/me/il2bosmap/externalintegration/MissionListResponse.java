/*
 * Adds a Gson-exposed list of mission strings to ServerResponse.
 */
package melmelor.magnum.me.il2bosmap.externalintegration;

import com.google.gson.annotations.Expose;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;

import java.util.List;

public class MissionListResponse extends ServerResponse {
        @Expose
        private List<String> missions;
        }
