package melmelor.magnum.me.il2bosmap.entities;

import L1.c_2;

import java.util.List;

/**
 * All values are plain strings, so units and formatting are whatever the source text holds.
 */
public class AircraftInfo {
    @c_2("name")
    public String name;
    @c_2("engines")
    public List<Engine> engines;
    @c_2("image")
    public String image;

    /**
     * The nested classes are inner (non-static), so each instance needs an enclosing AircraftInfo.
     */
    public class MaxSpeed {
        @c_2("mode")
        public String mode;
        @c_2("speed")
        public String speed;
    }

    public class EngineMode {
        @c_2("name")
        public String name;
        /**
         * The field is named time but takes the "limit" value.
         */
        @c_2("limit")
        public String time;
        @c_2("man_pressure")
        public String mp;
        @c_2("rpm")
        public String rpm;
    }

    public class Engine {
        @c_2("name")
        public String name;
        @c_2("speed_takeoff")
        public String speedTakeoff;
        @c_2("speed_landing_approach")
        public String speedLandingApproach;
        @c_2("speed_landing_touchdown")
        public String speedLandingTouchdown;
        @c_2("speed_dive_limit")
        public String speedDiveLimit;
        @c_2("supercharger")
        public String supercharger;
        @c_2("temp_engine")
        public String tempEngine;
        @c_2("temp_water")
        public String tempWater;
        @c_2("temp_oil_inbound")
        public String tempOilInbound;
        @c_2("temp_oil_outbound")
        public String tempOilOutbound;
        @c_2("speed_max")
        public List<MaxSpeed> speedMax;
        @c_2("modes")
        public List<EngineMode> modes;

        /**
         * Anything that renders an Engine through toString shows its name. A null name gives null.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
