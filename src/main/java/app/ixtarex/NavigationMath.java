/*
 * Turns joystick and camera input into movement directions and moves latitude and longitude along
 * great circles on a sphere of radius 6,371,000 m. Stick input is normalized with a dead zone and
 * rotated by the camera angle before step() advances a position; toward() instead aims at a target
 * and stops exactly on it. Coordinates are checked with TravelMath.valid, and bad input throws
 * IllegalArgumentException.
 */
package app.ixtarex;

final class NavigationMath {
    /**
     * Rotates the vector clockwise by angle degrees; e.g. angle 90 turns (0,1) into (1,0). Any
     * non-finite input gives a zero vector.
     */
    static double[] cameraDirection(double x, double y, double angle) {
        if(!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(angle)) return new double[]{0,0};
        double sight=Math.toRadians(angle%360), sin=Math.sin(sight), cos=Math.cos(sight);
        return new double[]{x*cos+y*sin, y*cos-x*sin};
    }
    static double[] stickDirection(double x, double y) {
        // Lengths under 0.14 count as no input, and anything larger becomes a unit vector; e.g.
        // (0.1,0.1) has length 0.141 and gives about (0.707,0.707).
        double n=Math.hypot(x,y);
        return !Double.isFinite(n)||n<0.14 ? new double[]{0,0} : new double[]{x/n,y/n};
    }

    // East and north components of the initial great-circle bearing from start to target.
    static double[] direction(double lat, double lon, double targetLatitude, double targetLongitude) {
        if (!TravelMath.valid(lat, lon) || !TravelMath.valid(targetLatitude, targetLongitude)) throw new IllegalArgumentException();
        double startLat = Math.toRadians(lat);
        double endLat = Math.toRadians(targetLatitude);
        double deltaLon = Math.toRadians(targetLongitude - lon);
        double east=Math.sin(deltaLon)*Math.cos(endLat);
        double north=Math.cos(startLat)*Math.sin(endLat) - Math.sin(startLat)*Math.cos(endLat)*Math.cos(deltaLon);
        // Taking sin and cos of the angle yields a unit vector; when start equals target both
        // parts are 0, atan2 gives 0 and the result points north, (0,1).
        double bearing = Math.atan2(east, north);
        return new double[]{Math.sin(bearing), Math.cos(bearing)};
    }

    // Moves up to the given distance toward the target; returns the target exactly once it is in reach.
    static double[] toward(double startLatitude,double startLongitude,double endLatitude,double endLongitude,
                           double remainingMetres) {
        // The direction is worked out before the distance test, so invalid coordinates throw even
        // when the target is already in reach.
        if (!Double.isFinite(remainingMetres) || remainingMetres < 0) throw new IllegalArgumentException();
        double[] forward=direction(startLatitude,startLongitude,endLatitude,endLongitude);
        if (TravelMath.metres(startLatitude,startLongitude,endLatitude,endLongitude) <= remainingMetres) {
            return new double[]{endLatitude,endLongitude};
        }
        return step(startLatitude,startLongitude,forward[0],forward[1],remainingMetres);
    }

    static double[] step(double lat, double lon, double dx, double dy, double metres) {
        if(!TravelMath.valid(lat,lon)||!Double.isFinite(metres)||metres<0||!Double.isFinite(dx)||!Double.isFinite(dy))
            throw new IllegalArgumentException();
        double mag=Math.hypot(dx,dy);
        if(mag==0) return new double[]{lat,lon};
        // The vector's length is capped at 1, so shorter sticks move proportionally less; e.g.
        // (0.3,0.4) has length 0.5 and a 100 m request moves 50 m. Metres divided by the radius
        // give the angular distance.
        double scale=Math.min(1,mag)*metres/6_371_000, bearing=Math.atan2(dx,dy), sourceLat=Math.toRadians(lat), sourceLon=Math.toRadians(lon);
        // Clamping keeps asin's argument within [-1,1] when rounding drifts just outside.
        double latitude=Math.asin(Math.max(-1,Math.min(1,Math.sin(sourceLat)*Math.cos(scale)+Math.cos(sourceLat)*Math.sin(scale)*Math.cos(bearing))));
        double longitude=sourceLon+Math.atan2(Math.sin(bearing)*Math.sin(scale)*Math.cos(sourceLat),Math.cos(scale)-Math.sin(sourceLat)*Math.sin(latitude));
        // Adding 540 and taking the remainder wraps longitude into [-180,180); e.g. 190 becomes
        // 730 % 360 - 180 = -170.
        return new double[]{Math.toDegrees(latitude),(Math.toDegrees(longitude)+540)%360-180};
    }
}
