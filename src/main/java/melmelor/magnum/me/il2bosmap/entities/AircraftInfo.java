/*
 * Gson model of one aircraft's reference data: name, image and a list of engines. Each engine
 * carries speeds, temperatures, a supercharger value, maximum speeds per mode and its operating
 * modes. Every value is kept as the string received, so units and formatting come from the data
 * itself.
 */
package melmelor.magnum.me.il2bosmap.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AircraftInfo {
    @SerializedName("name")
    public String name;
    @SerializedName("engines")
    public List<Engine> engines;
    @SerializedName("image")
    public String image;

    public class MaxSpeed {
        @SerializedName("mode")
        public String mode;
        @SerializedName("speed")
        public String speed;
    }

    public class EngineMode {
        @SerializedName("name")
        public String name;
        /**
         * JSON "limit" is stored in time and "man_pressure" in mp; the field names differ from the
         * keys.
         */
        @SerializedName("limit")
        public String time;
        @SerializedName("man_pressure")
        public String mp;
        @SerializedName("rpm")
        public String rpm;
    }

    public class Engine {
        @SerializedName("name")
        public String name;
        @SerializedName("speed_takeoff")
        public String speedTakeoff;
        @SerializedName("speed_landing_approach")
        public String speedLandingApproach;
        @SerializedName("speed_landing_touchdown")
        public String speedLandingTouchdown;
        @SerializedName("speed_dive_limit")
        public String speedDiveLimit;
        @SerializedName("supercharger")
        public String supercharger;
        @SerializedName("temp_engine")
        public String tempEngine;
        @SerializedName("temp_water")
        public String tempWater;
        @SerializedName("temp_oil_inbound")
        public String tempOilInbound;
        @SerializedName("temp_oil_outbound")
        public String tempOilOutbound;
        @SerializedName("speed_max")
        public List<MaxSpeed> speedMax;
        @SerializedName("modes")
        public List<EngineMode> modes;

        /**
         * Returning the name lets an Engine be listed directly by adapters such as ArrayAdapter,
         * which display toString.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
