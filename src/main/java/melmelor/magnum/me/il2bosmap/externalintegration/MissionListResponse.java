package melmelor.magnum.me.il2bosmap.externalintegration;

import L1.a_2;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;

import java.util.List;

/**
 * Response carrying mission names as plain strings rather than mission objects.
 */
public class MissionListResponse extends ServerResponse {
        @a_2
        private List<String> missions;
        }
