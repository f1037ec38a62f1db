package com.bradevo.gpsst.speedometer;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One recorded trip of the speedometer.
 */
@Table(name = "Trips")
public class Trip extends Model {
    /**
     * Times as "hh:mm:ss": the whole trip, the time stopped and the time moving.
     */
    @Column(name = "TimeElapsed")
    public String timeElapsed;
    @Column(name = "TimeStop")
    public String timeStop;
    @Column(name = "TimeTravel")
    public String timeTravel;
    @Column(name = "ElapsedTime")
    public long elapsedTimeInMilliSeconds;
    @Column(name = "PausedTime")
    public long pausedTimeInMilliSeconds;
    @Column(name = "Distance")
    public double distanceInMeters;
    /**
     * Metres per second.
     */
    @Column(name = "MaxSpeed")
    public double maxSpeed;
    /**
     * The route as a JSON array of points, [{"lat":48.85,"lng":2.29}, ...], read by
     * JsonUtils.toLatLngList.
     */
    @Column(name = "Points")
    public String arrPoints;
}
