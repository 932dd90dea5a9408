/*
 * Adds a Gson-exposed Route to ServerResponse, read through getRoute.
 */
package melmelor.magnum.me.il2bosmap.externalintegration;

import com.google.gson.annotations.Expose;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;
import melmelor.magnum.me.il2bosmap.entities.Route;

public class MissionResponse extends ServerResponse {

        @Expose
        private Route route;

        public Route getRoute() {
            // Null when the parsed body had no route field.
            return route;
        }

        }
