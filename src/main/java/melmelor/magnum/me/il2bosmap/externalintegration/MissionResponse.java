package melmelor.magnum.me.il2bosmap.externalintegration;

import L1.a_2;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;
import melmelor.magnum.me.il2bosmap.entities.Route;

/**
 * Response carrying a single route; getRoute returns null when none was set.
 */
public class MissionResponse extends ServerResponse {

        @a_2
        private Route route;

        public Route getRoute() {
            return route;
        }

        }
