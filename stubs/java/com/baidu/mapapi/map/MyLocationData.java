// Stand-in for the Baidu map my-location data (not served by any registry); kept, not drawn.
package com.baidu.mapapi.map;

public final class MyLocationData {

    public final float accuracy;
    public final float direction;
    public final double latitude;
    public final double longitude;

    private MyLocationData(Builder builder) {
        accuracy = builder.accuracy;
        direction = builder.direction;
        latitude = builder.latitude;
        longitude = builder.longitude;
    }

    public static final class Builder {
        private float accuracy;
        private float direction;
        private double latitude;
        private double longitude;

        public Builder accuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder direction(float direction) {
            this.direction = direction;
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData(this);
        }
    }
}
