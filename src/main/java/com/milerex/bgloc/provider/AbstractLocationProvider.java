/*
 * Turns raw location fixes into a running booking's meter and forwards provider events to a
 * delegate. Subclasses call the handle* hooks: handleLocationWakeupPerTwoSec feeds AddLocation,
 * which measures distance; handleActivityWakeupPerFiveSec feeds AddWaiting and AddRiding, which
 * count seconds; handleServiceWakeupPerThirtySec runs four throttled server senders. All meter
 * state lives in Prefs keys such as RunningBookingId, RunningBookingStatus, the Running* totals
 * and the *LastSyncDateTime stamps, so it persists between calls; only the distance baseline
 * mLastLocation is held in memory. onCreate must run before onDestroy, and onConfigure before any
 * debug toast or tone.
 */
package com.milerex.bgloc.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.DetectedActivity;
import com.milerex.bgloc.Config;
import com.milerex.bgloc.PluginException;
import com.milerex.bgloc.data.BackgroundActivity;
import com.milerex.bgloc.data.BackgroundLocation;
import com.milerex.bgloc.daltavelDataAccess.BroadCastLog;
import com.milerex.bgloc.daltavelDataAccess.LocationData;
import com.milerex.bgloc.daltavelModels.LocationModel;
import com.milerex.bgloc.daltavelModels.LongDistanceCalculationData;
import com.milerex.bgloc.daltavelServices.BookingLocationUpdate;
import com.milerex.bgloc.daltavelServices.DistanceCalculator;
import com.milerex.bgloc.daltavelServices.DriverLocationUpdate;
import com.milerex.bgloc.daltavelServices.DriverLogSave;
import com.milerex.bgloc.daltavelServices.LongDistanceManage;
import com.milerex.bgloc.daltavelUtils.Utils;
import com.milerex.logging.LoggerManager;
import com.milerex.utils.ToneGenerator;
import com.pixplicity.easyprefs.library.Prefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Base for concrete providers. It keeps the delegate plumbing and the booking meter shared by all
 * of them. None of the booking logic depends on the delegate being set.
 */
public abstract class AbstractLocationProvider implements LocationProvider {
    protected Context mContext;
    protected Config mConfig;
    private ProviderDelegate mDelegate;
    protected Logger logger;
    protected ToneGenerator toneGenerator;
    /**
     * Not assigned in this class. Whatever value it holds is stamped into every BackgroundLocation
     * and BackgroundActivity sent to the delegate.
     */
    protected Integer PROVIDER_ID;
    /**
     * The previous accepted fix, used as the distance baseline. Null means no baseline yet, so the
     * next valid fix is taken from the restart branch of AddLocation. Every failed booking gate
     * resets it to null.
     */
    public Location mLastLocation;
    /**
     * Replaced with a fresh model on each SaveRunningBookingLocation call, so it only ever holds
     * the last saved point.
     */
    LocationModel lm;
    /**
     * Local store behind tracking points, long-distance records, driver logs and the last-location
     * lookup.
     */
    LocationData getDataFromLocal;
    DriverLogSave _objDeiverLog;
    DriverLocationUpdate _driveLocUpdate;
    BookingLocationUpdate _bookingLocUpdate;
    LongDistanceManage _longDistanceMng;

    /**
     * Builds every helper at construction. The context is kept for receivers, network checks,
     * toasts and the local store.
     */
    protected AbstractLocationProvider(Context context) {
        mContext = context;
        logger = LoggerManager.getLogger(getClass());
        logger.info("Creating {}", getClass().getSimpleName());
        lm=new LocationModel();
        getDataFromLocal=new LocationData(mContext);
        _objDeiverLog=new DriverLogSave();
        _driveLocUpdate=new DriverLocationUpdate();
        _bookingLocUpdate=new BookingLocationUpdate();
        _longDistanceMng=new LongDistanceManage();
    }

    /**
     * The tone plays on the notification stream at maximum volume, but playDebugTone only sounds
     * it when debugging is on.
     */
    @Override
    public void onCreate() {
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, android.media.ToneGenerator.MAX_VOLUME);
    }

    /**
     * Nulling the field makes playDebugTone's null check skip any tone requested after destroy. A
     * second call would fail on the null field.
     */
    @Override
    public void onDestroy () {
        toneGenerator.release();
        toneGenerator = null;
    }

    /**
     * Commands are ignored unless a subclass overrides this.
     */
    @Override
    public void onCommand (int commandId, int arg1) {}

    /**
     * Must be called before showDebugToast or playDebugTone, because both read mConfig without a
     * null check.
     */
    @Override
    public void onConfigure (Config config) {
        mConfig = config;
    }

    /**
     * With no delegate set, handleLocation, handleStationary, handleActivity and
     * handleSecurityException drop their events silently.
     */
    @Override
    public void setDelegate (ProviderDelegate delegate) {
        mDelegate = delegate;
    }

    protected Intent registerReceiver (BroadcastReceiver receiver, IntentFilter filter) {
        return mContext.registerReceiver(receiver, filter);
    }

    protected void unregisterReceiver (BroadcastReceiver receiver) {
        mContext.unregisterReceiver(receiver);
    }

    /**
     * Only forwards the fix to the delegate. The meter in AddLocation is driven separately,
     * through handleLocationWakeupPerTwoSec.
     */
    protected void handleLocation (Location location) {
        if (mDelegate != null) {
            BackgroundLocation backgroundLocation = new BackgroundLocation(PROVIDER_ID, location);

            backgroundLocation.setMockLocationsEnabled(hasMockLocationsEnabled());

            mDelegate.onLocation(backgroundLocation);
        }
    }
    /**
     * Runs the distance meter whether or not a delegate is set.
     */
    protected void handleLocationWakeupPerTwoSec (Location location) {
        AddLocation(location);
    }
    /**
     * The delegate is told first. Then waiting time and riding time are credited from the same
     * fix.
     */
    protected void handleActivityWakeupPerFiveSec (Location location) {
        if (mDelegate != null) {
            mDelegate.onActivityWakeUp();
        }
        AddWaiting(location);
        AddRiding(location);
    }
    /**
     * Senders run only while DriverStatus is positive, and each applies its own time throttle. Any
     * exception thrown out of one sender skips the senders after it for this call and is swallowed
     * here.
     */
    protected void handleServiceWakeupPerThirtySec () {
        try {
            if (Prefs.getInt("DriverStatus", 0) > 0) {

                SendDriverLiveLocationToServer();
                SendDriverLogToServer();
                SendBookingLocationToServer();
                SendLongLatLngToSever();
            }
        } catch (Exception ex) {}
    }
    /**
     * Returns 1 only when the booking gates pass, both night times are stored, the current minute
     * falls inside the night window, and RunningBookingIsNightTarriff is "1". Any parse error
     * leaves 0.
     */
    public int IsNight() {
        int IsNight = 0;
        if (Prefs.getInt("DriverStatus", 0) != -1) {
            if (Prefs.getInt("RunningBookingId", 0) > 0) {
                if (Prefs.getInt("RunningBookingStatus", 0) > 0 && Prefs.getInt("RunningBookingStatus", 0) <= 4) {
                    if (Prefs.getInt("RunningBookingClosePage", 0) == 0) {
                        try {
                            Calendar calendar = Calendar.getInstance();
                            // Formatting the clock and parsing it back as HH:mm drops the date.
                            // All three times then compare on the same base day.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                            String timeFinal = simpleDateFormat.format(calendar.getTime());

                            String NightStart = Prefs.getString("RunningBookingNightStartTime", "");
                            String NightEnd = Prefs.getString("RunningBookingNightEndTime", "");
                            // Times are parsed as HH:mm with no date. A start after the end
                            // means the window crosses midnight: day is then between end and start.
                            if (!NightStart.equalsIgnoreCase("") && !NightEnd.equalsIgnoreCase("")) {
                                Date currentTime = null;
                                Date nightStartTime = null;
                                Date nightEndTime = null;
                                currentTime = simpleDateFormat.parse(timeFinal);
                                nightStartTime = simpleDateFormat.parse(NightStart);
                                nightEndTime = simpleDateFormat.parse(NightEnd);
                                // Example: with start 22:00 and end 06:00 the window crosses
                                // midnight. 23:30 is neither before 22:00 nor after 06:00, so it
                                // counts as night. 14:00 counts as day. Both edges count as night,
                                // because before and after are strict: exactly 22:00 or 06:00
                                // takes the night branch.
                                if (nightStartTime.after(nightEndTime) ? (currentTime.before(nightStartTime) && currentTime.after(nightEndTime)) : (currentTime.before(nightStartTime) || currentTime.after(nightEndTime))) {
                                    IsNight = 0;
                                } else {
                                    if (Prefs.getString("RunningBookingIsNightTarriff", "0").equalsIgnoreCase("1")){
                                        IsNight = 1;
                                    }

                                }
                            }
                        } catch (Exception ex) {}
                    }
                }
            }
        }
        return IsNight;
    }

    /**
     * Credits waiting seconds for an active booking. Each call adds the time since the previous
     * call, but only if the previous call flagged waiting mode. It then sets the mode from this
     * fix's speed and restamps the time. So the seconds credited belong to the interval that
     * followed a slow fix.
     */
    public void AddWaiting(Location location) {
        if (Prefs.getInt("DriverStatus", 0) != -1) {


            if (Prefs.getInt("RunningBookingId", 0) > 0) {
                if (Prefs.getInt("RunningBookingStatus", 0) > 0 && Prefs.getInt("RunningBookingStatus", 0) <= 4) {
                    if (Prefs.getInt("RunningBookingClosePage", 0) == 0) {
                        int IsNight = IsNight();

                        //Start block for check waiting or not
                        int IsWatingAdd = 0;
                        try {
                            // A missing RunningIsWaiting reads as 1, so waiting counts by default.
                            // Status 3 also always counts.
                            if (Prefs.getInt("RunningIsWaiting", 1) == 1 || Prefs.getInt("RunningBookingStatus", 1) == 3) {
                                IsWatingAdd = 1;
                            } else {
                                // Otherwise waiting starts only once the stored start moment has
                                // passed. It then latches RunningIsWaiting to 1, so later calls
                                // skip this time check.
                                if (Prefs.getLong("RunningWaitingDateTimeStart", 0L) > 0) {
                                    if (Prefs.getLong("RunningWaitingDateTimeStart", 0L) < System.currentTimeMillis()) {
                                        IsWatingAdd = 1;
                                        Prefs.putInt("RunningIsWaiting", 1);
                                    } else {
                                        IsWatingAdd = 0;
                                    }
                                } else {
                                    IsWatingAdd = 0;
                                }
                            }
                        } catch (Exception ex) {
                            Log.d("LocationChanged", "Error in IsWatingAdd : " + ex.toString());
                        }

                        //Close block for check waiting or not

                        //Start block for adding waiting
                        try {

                            if (Prefs.getInt("RunningIsWaitingMode", 0) == 1 && IsWatingAdd == 1) {
                                // A first call with no stored timestamp credits nothing. It only
                                // sets the baseline written at the end of the method.
                                if (Prefs.getLong("RunningWaitingLastDateTime", 0L) > 0) {
                                    long diffReqResp = System.currentTimeMillis() - Prefs.getLong("RunningWaitingLastDateTime", System.currentTimeMillis());
                                    if (diffReqResp > 0) {
                                        // Whole seconds only. For example, a gap of 5900 ms adds 5
                                        // seconds, and the timestamp is reset afterwards, so the
                                        // remaining 900 ms is not carried over.
                                        long Seconds = diffReqResp / 1000;

                                        Long TotalWaiting = Prefs.getLong("RunningTotalWaiting", 0);
                                        Long TotalDayWaiting = Prefs.getLong("RunningTotalDayWaiting", 0);
                                        Long TotalNightWaiting = Prefs.getLong("RunningTotalNightWaiting", 0);

                                        Prefs.putLong("RunningTotalWaiting", TotalWaiting + Seconds);

                                        // The day or night bucket is chosen by IsNight at the
                                        // moment of crediting. The whole interval goes to one
                                        // bucket, even if it straddles the boundary.
                                        if (IsNight == 0) {
                                            Prefs.putLong("RunningTotalDayWaiting", TotalDayWaiting + Seconds);
                                        } else {
                                            Prefs.putLong("RunningTotalNightWaiting", TotalNightWaiting + Seconds);
                                        }
                                    }
                                }
                            }


                        } catch (Exception ex) {
                            Log.d("LocationChanged", "Error in Watng Adding : " + ex.toString());
                        }

                        //Close block for adding waiting

                        if (location.hasSpeed()) {
                            if (location.getSpeed() > 0.15) {
                                Prefs.putInt("RunningIsWaitingMode", 0);
                            } else {
                                Prefs.putInt("RunningIsWaitingMode", 1);
                            }
                        } else {
                            Prefs.putInt("RunningIsWaitingMode", 1);
                        }
                        // Restamped even when nothing was credited, so the next call measures from
                        // now.
                        Prefs.putLong("RunningWaitingLastDateTime", System.currentTimeMillis());


                        Log.d("LocationChanged", "IsWatingAdd : " + IsWatingAdd);
                    }
                }
            }
        }
    }

    /**
     * Counts riding seconds while RunningBookingStatus is exactly 3. The first call only stores a
     * timestamp. Later calls credit time once at least 10 000 ms have passed since that stamp.
     */
    public void AddRiding(Location location) {
        if (Prefs.getInt("DriverStatus", 0) != -1) {


            if (Prefs.getInt("RunningBookingId", 0) > 0) {
                if (Prefs.getInt("RunningBookingStatus", 0) > 0 && Prefs.getInt("RunningBookingStatus", 0) <= 4) {
                    if (Prefs.getInt("RunningBookingClosePage", 0) == 0) {
                        //Start block for ridding
                        if (Prefs.getInt("RunningBookingStatus", 0) == 3) {
                            if (Prefs.getLong("RunningRidingLastDateTime", 0L) > 0L) {
                                // Example: stamp 1 000 000, now 1 012 400, so 12 seconds are added
                                // and the stamp moves to now. A call at 1 008 000 does nothing and
                                // leaves the stamp in place, so the time is credited by the next
                                // qualifying call instead.
                                if (System.currentTimeMillis() - Prefs.getLong("RunningRidingLastDateTime", 10000L) >= 10000L) {
                                    int IsNight = IsNight();
                                    long diffReqResp = System.currentTimeMillis() - Prefs.getLong("RunningRidingLastDateTime", System.currentTimeMillis());
                                    if (diffReqResp > 0) {
                                        long Seconds = diffReqResp / 1000;

                                        Long TotalRiding = Prefs.getLong("RunningTotalRiding", 0L);
                                        Long TotalDayRiding = Prefs.getLong("RunningTotalDayRiding", 0L);
                                        Long TotalNightRiding = Prefs.getLong("RunningTotalNightRiding", 0L);

                                        Prefs.putLong("RunningTotalRiding", TotalRiding + Seconds);

                                        if (IsNight == 0) {
                                            Prefs.putLong("RunningTotalDayRiding", TotalDayRiding + Seconds);
                                        } else {
                                            Prefs.putLong("RunningTotalNightRiding", TotalNightRiding + Seconds);
                                        }

                                    }
                                    Prefs.putLong("RunningRidingLastDateTime", System.currentTimeMillis());
                                }
                            } else {
                                Prefs.putLong("RunningRidingLastDateTime", System.currentTimeMillis());
                            }
                        }
                        //Close block for riding
                    }
                }
            }
        }
    }

    /**
     * Distance meter for an active booking. With a baseline, a fix must have speed above 0.3 m/s,
     * accuracy under 25 m and positive coordinates, otherwise it is ignored and the baseline kept.
     * Distance is added to the totals only at status 3. Other active statuses still store the
     * point and move the baseline.
     */
    public void AddLocation(Location currentLocation) {
        if (Prefs.getInt("DriverStatus", 0) != -1) {
            if (Prefs.getInt("RunningBookingId", 0) > 0) {
                if (Prefs.getInt("RunningBookingStatus", 0) > 0 && Prefs.getInt("RunningBookingStatus", 0) <= 4) {
                    if (Prefs.getInt("RunningBookingClosePage", 0) == 0) {
                        int IsNight = IsNight();
                        //Index Distance Calculation start
                        float Distance = 0.0f;

                        // Computed once so the stored point and any long-distance record share the
                        // same date.
                        String TrackingDate = Utils.getTrackingDate();
                        int isResume = Prefs.getInt("RunningIsResume", 0);
                        if (mLastLocation != null) {
                            if (currentLocation.hasSpeed() && currentLocation.hasAccuracy()) {
                                if (currentLocation.getSpeed() > 0.3 && currentLocation.getAccuracy() < 25) {
                                    // Requires both latitude and longitude to be strictly
                                    // positive, so fixes with a zero or negative coordinate never
                                    // pass.
                                    if (currentLocation.getLatitude() > 0 && currentLocation.getLongitude() > 0) {
                                        //Start block for adding distance
                                        long diffReqResp = (System.currentTimeMillis() - Prefs.getLong("RunningLastLocDateTime", System.currentTimeMillis()));
                                        long Seconds = diffReqResp / 1000;
                                        // Straight-line metres from the baseline. This value is
                                        // also what gets stored when status is not 3.
                                        Distance = mLastLocation.distanceTo(currentLocation);
                                        if (Prefs.getInt("RunningBookingStatus", 0) == 3) {

                                            double RunningStartKm = Prefs.getDouble("RunningStartKm", 0.0);
                                            double RunningTotalKm = Prefs.getDouble("RunningTotalKm", 0.0);
                                            double RunningTotalDayKm = Prefs.getDouble("RunningTotalDayKm", 0.0);
                                            double RunningTotalNightKm = Prefs.getDouble("RunningTotalNightKm", 0.0);
                                            // Elapsed time uses the fixes' own timestamps, not the
                                            // wall clock, truncated to whole seconds. The
                                            // allowance is seconds times 48; for example, 20
                                            // seconds gives 960, compared directly against the
                                            // metre distance.
                                            long timeDifference = currentLocation.getTime() - mLastLocation.getTime();
                                            long seconds = TimeUnit.MILLISECONDS.toSeconds(timeDifference);
                                            long TravelSpeedDistance = seconds * 48;
                                            boolean IsViaRequired = false;
                                            String DistanceWithLogText = "";
                                            // Short hops are only clamped. For example, 300 m over
                                            // 20 s against an allowance of 960 stays 300 and adds
                                            // 0.3 km. A non-positive result adds nothing.
                                            if (Distance < 500) {
                                                Distance = GetPerfectDistance(Distance,TravelSpeedDistance,seconds);

                                                if(Distance>0){
                                                    double MeterToKM = Distance / 1000;
                                                    Prefs.putDouble("RunningTotalKm", RunningTotalKm + MeterToKM);

                                                    if (IsNight == 0) {
                                                        Prefs.putDouble("RunningTotalDayKm", RunningTotalDayKm + MeterToKM);
                                                    } else {
                                                        Prefs.putDouble("RunningTotalNightKm", RunningTotalNightKm + MeterToKM);
                                                    }
                                                }


                                            } else {

                                                // For jumps of 500 m or more, a route distance is
                                                // requested only if 30 s have passed. Status 1 means
                                                // 30 000 ms of wall clock since the last stored
                                                // point. Status 2 means a gap of at least 30 s
                                                // between fix timestamps. Status 3 means no stored
                                                // time and a fix gap of at least 30 s. The status
                                                // number only goes into the log.
                                                float GoogleDistance = 0.0f;
                                                int IsViaRequired_Status = 0;

                                                if (Prefs.getLong("RunningLastLocDateTime", 0) > 0) {
                                                    if ((System.currentTimeMillis() - Prefs.getLong("RunningLastLocDateTime", System.currentTimeMillis()))>=30000) {
                                                        IsViaRequired = true;
                                                        IsViaRequired_Status=1;
                                                    }else{
                                                        if(seconds>=30){
                                                            IsViaRequired = true;
                                                            IsViaRequired_Status=2;
                                                        }
                                                    }
                                                } else {
                                                    if(seconds>=30){
                                                        IsViaRequired = true;
                                                        IsViaRequired_Status=3;
                                                    }
                                                }

                                                if (IsViaRequired) {
                                                    //Success Scenario
                                                    if (Utils.isNetworkAvailable(mContext)) {
                                                        DistanceWithLogText += "(Api Network Success)";
                                                        try {
                                                            ExecutorService executorService = Executors.newSingleThreadExecutor();
                                                            DistanceCalculator mDistnceCalculator = null;
                                                            Future<Float> futureResult = null;


                                                            try {
                                                                mDistnceCalculator = new DistanceCalculator(mLastLocation.getLatitude(), mLastLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), TravelSpeedDistance, mContext);
                                                            } catch (InterruptedException e) {
                                                                DistanceWithLogText += " InterruptedException ";
                                                            }
                                                            futureResult = executorService.submit(mDistnceCalculator);

                                                            while (!futureResult.isDone()) {
                                                                try {
                                                                    Thread.sleep(1000);
                                                                } catch (InterruptedException e) {
                                                                    DistanceWithLogText += " InterruptedException while ";
                                                                }
                                                            }


                                                            try {
                                                                GoogleDistance = futureResult.get();
                                                            } catch (InterruptedException e) {
                                                                DistanceWithLogText += " InterruptedException calculate : ";
                                                            } catch (ExecutionException e) {
                                                                DistanceWithLogText += " ExecutionException while : ";
                                                            }
                                                            executorService.shutdown();


                                                            // A route distance replaces the straight line only
                                                            // when it is larger, and it is then capped by the
                                                            // allowance. Example: straight 600, route 900,
                                                            // allowance 1440 gives 900; with an allowance of 720
                                                            // it gives 720.
                                                            if (GoogleDistance > Distance) {
                                                                if (TravelSpeedDistance > GoogleDistance) {
                                                                    Distance = GoogleDistance;
                                                                } else {
                                                                    try {
                                                                        Distance =new Float(TravelSpeedDistance).floatValue();
                                                                    } catch (Exception ex) {

                                                                    }
                                                                }
                                                            }

                                                            Distance = GetPerfectDistance(Distance,TravelSpeedDistance,seconds);
                                                        } catch (Exception ex) {
                                                            // on failure the straight-line distance is kept as is
                                                            DistanceWithLogText += " exception : ";
                                                        }

                                                    } else {
                                                        // Without network, the clamped distance is used now.
                                                        // The hop is also stored with its endpoints,
                                                        // Day/Night label, date, RunningBookingAppsId and
                                                        // allowance through saveLongDistance.
                                                        Distance = GetPerfectDistance(Distance,TravelSpeedDistance,seconds);
                                                        //No Network False Scenario
                                                        DistanceWithLogText += "(Api Network False)";
                                                        getDataFromLocal.saveLongDistance(Prefs.getInt("RunningBookingId", 0), mLastLocation.getLatitude(), mLastLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), Distance, IsNight == 0 ? "Day" : "Night", TrackingDate, Prefs.getInt("RunningBookingAppsId", 0), TravelSpeedDistance);
                                                    }
                                                } else {
                                                    Distance = GetPerfectDistance(Distance,TravelSpeedDistance,seconds);
                                                }


                                                // Log-building failures are swallowed so that they
                                                // cannot prevent the totals below from being
                                                // updated.
                                                try {
                                                    DistanceWithLogText += " Distance S/C: " + mLastLocation.distanceTo(currentLocation);
                                                    DistanceWithLogText += " Distance Google : " + GoogleDistance;
                                                    DistanceWithLogText += " Distance T/S : " + TravelSpeedDistance;
                                                    DistanceWithLogText += " Distance Final : " + Distance;
                                                    DistanceWithLogText += " IsViaRequired : " + IsViaRequired_Status;
                                                    DistanceWithLogText += " Seconds : " + seconds;
                                                    DistanceWithLogText += " Status : " + (Prefs.getInt("RunningBookingStatus", 0));
                                                    DistanceWithLogText += " FromLat : " + (mLastLocation.getLatitude());
                                                    DistanceWithLogText += " FromLng : " + (mLastLocation.getLongitude());
                                                    DistanceWithLogText += " ToLat : " + (currentLocation.getLatitude());
                                                    DistanceWithLogText += " ToLng : " + (currentLocation.getLongitude());

                                                    DriverLogSave("Long Distance Current Details", DistanceWithLogText);
                                                } catch (Exception ex) {

                                                }

                                                if (Prefs.getInt("RunningBookingStatus", 0) == 3) {
                                                    double MeterToKM = 0;
                                                    // A zero or negative distance adds 0 km, but the
                                                    // totals are still rewritten.
                                                    if (Distance > 0) {
                                                        MeterToKM = Distance / 1000;
                                                    }
                                                    Prefs.putDouble("RunningTotalKm", RunningTotalKm + MeterToKM);

                                                    if (IsNight == 0) {
                                                        Prefs.putDouble("RunningTotalDayKm", RunningTotalDayKm + MeterToKM);
                                                    } else {
                                                        Prefs.putDouble("RunningTotalNightKm", RunningTotalNightKm + MeterToKM);
                                                    }
                                                }


                                            }
                                        }

                                        //Close block for adding distance


                                        Prefs.putDouble("RunningLastLocLat", currentLocation.getLatitude());
                                        // RunningLastLocDateTime written here is the wall-clock
                                        // stamp tested by the 30-second rule above.
                                        Prefs.putDouble("RunningLastLocLng", currentLocation.getLongitude());
                                        Prefs.putLong("RunningLastLocDateTime", System.currentTimeMillis());

                                        int PeriodicResponse = 0;
                                        // Stores the point with the final distance. A positive
                                        // return becomes RunningBookingAppsId, which later
                                        // long-distance records carry.
                                        PeriodicResponse = SaveRunningBookingLocation(String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude()), String.valueOf(Distance), TrackingDate, 0, String.valueOf(currentLocation.getSpeed()), String.valueOf(currentLocation.getAccuracy()), String.valueOf(currentLocation.getAltitude()), String.valueOf(currentLocation.getBearing()), "0", String.valueOf(currentLocation.getProvider()), String.valueOf(currentLocation.getTime()), String.valueOf(Prefs.getInt("RunningBookingId", 0)), String.valueOf(Prefs.getInt("RunningBookingStatus", 0)));

                                        Log.d("LocationChanged", "Periodic Save Response : " + PeriodicResponse);
                                        if (PeriodicResponse > 0) {
                                            Prefs.putInt("RunningBookingAppsId", PeriodicResponse);
                                        }


                                        // The baseline advances only on accepted fixes, so
                                        // rejected fixes never shorten the next measured hop.
                                        mLastLocation = currentLocation;
                                    }
                                }
                            }
                        } else {
                            // Restart branch with no baseline: accepts a fix with positive
                            // coordinates and accuracy under 35 m. The stored point's distance is
                            // "0".
                            if (currentLocation.getLongitude() > 0 && currentLocation.getLatitude() > 0) {
                                if (currentLocation.hasAccuracy()) {
                                    if (currentLocation.getAccuracy() < 35) {
                                        // Prefers the last stored location for this booking over
                                        // the live fix, so distance continues from where tracking
                                        // stopped.
                                        mLastLocation = getLastLocationOnRestart(currentLocation);
                                        Prefs.putDouble("RunningLastLocLat", mLastLocation.getLatitude());
                                        Prefs.putDouble("RunningLastLocLng", mLastLocation.getLongitude());
                                        Prefs.putLong("RunningLastLocDateTime", System.currentTimeMillis());

                                        int PeriodicResponseAppsId = 0;
                                        PeriodicResponseAppsId = SaveRunningBookingLocation(String.valueOf(mLastLocation.getLatitude()), String.valueOf(mLastLocation.getLongitude()), "0", TrackingDate, 0, String.valueOf(mLastLocation.getSpeed()), String.valueOf(mLastLocation.getAccuracy()), String.valueOf(mLastLocation.getAltitude()), String.valueOf(mLastLocation.getBearing()), "0", String.valueOf(mLastLocation.getProvider()), String.valueOf(mLastLocation.getTime()), String.valueOf(Prefs.getInt("RunningBookingId", 0)), String.valueOf(Prefs.getInt("RunningBookingStatus", 0)));

                                        Log.d("LocationChanged", "Periodic Save Response AppsIs : " + PeriodicResponseAppsId);
                                        if (PeriodicResponseAppsId > 0) {
                                            Prefs.putInt("RunningBookingAppsId", PeriodicResponseAppsId);
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        // Each failed gate clears the baseline, so the next active booking starts
                        // through the restart branch.
                        mLastLocation = null;
                    }
                } else {
                    mLastLocation = null;
                }
            } else {
                mLastLocation = null;
            }
        } else {
            mLastLocation = null;
        }
    }

    /**
     * A distance at or under the allowance is returned unchanged. Over it, gaps of 180 s or less
     * are capped to the allowance. For longer gaps, the rate is distance per second: above 58 or
     * at most 48 it is capped, and strictly between the two it is kept. Example: 10 000 m in 200 s
     * is rate 50, so it is kept; 12 000 m in 200 s is rate 60, so it becomes 9600. Zero seconds
     * gives an allowance of 0, so any positive distance becomes 0.
     */
    public float GetPerfectDistance(float CalculateDistance,long TravelSpeedDistance,long Seconds){
        if (CalculateDistance > TravelSpeedDistance) {
            if(Seconds>180){
                float DistanceBySpeed=(CalculateDistance / Seconds);
                if(DistanceBySpeed>48){
                    if(DistanceBySpeed>58){
                        //overspeed
                        try {
                            CalculateDistance = new Float(TravelSpeedDistance).floatValue();
                        } catch (Exception ex) {}
                    }
                }else{
                    try {
                        CalculateDistance =new Float(TravelSpeedDistance).floatValue();
                    } catch (Exception ex) {}
                }
            }else{
                try {
                    CalculateDistance =new Float(TravelSpeedDistance).floatValue();
                } catch (Exception ex) {}
            }
        }
        return CalculateDistance;
    }

    /**
     * Rebuilds a Location from the first stored row for RunningBookingId when its Lat and Lng are
     * both positive. Otherwise the passed fix is returned. Each outcome writes a differently
     * tagged driver log. If a field after Lat/Lng fails to parse, the catch runs and the partly
     * filled restored object is returned, not the input fix.
     */
    public Location getLastLocationOnRestart(Location location) {
        JSONArray arr = new JSONArray();
        JSONObject obj = new JSONObject();
        JSONObject jsonObject = null;
        Location restoredLocation = location;
        arr = getDataFromLocal.getJsonLastLocationLocal(String.valueOf(Prefs.getInt("RunningBookingId", 0)));
        try {
            if (arr != null) {
                if (arr.length() > 0) {
                    jsonObject = arr.getJSONObject(0);
                    if (jsonObject != null) {
                        if (Double.parseDouble(jsonObject.getString("Lat")) > 0 && Double.parseDouble(jsonObject.getString("Lng")) > 0) {
                            // The empty provider name is overwritten from the stored Pvd value a
                            // few lines below.
                            restoredLocation = new Location("");
                            restoredLocation.setLatitude(Double.parseDouble(jsonObject.getString("Lat")));
                            restoredLocation.setLongitude(Double.parseDouble(jsonObject.getString("Lng")));
                            restoredLocation.setSpeed(Float.parseFloat(jsonObject.getString("Spd")));
                            restoredLocation.setBearing(Float.parseFloat(jsonObject.getString("Brg")));
                            restoredLocation.setTime(Long.parseLong(jsonObject.getString("Time")));
                            restoredLocation.setAltitude(Double.parseDouble(jsonObject.getString("Alt")));
                            restoredLocation.setProvider(jsonObject.getString("Pvd"));
                            restoredLocation.setAccuracy(Float.parseFloat(jsonObject.getString("Acr")));

                            String DistanceWithLogText = "(Restore Location Table)";

                            DistanceWithLogText += " Status : " + (Prefs.getInt("RunningBookingStatus", 0));
                            DistanceWithLogText += " Lat : " + (restoredLocation.getLatitude());
                            DistanceWithLogText += " Lng : " + (restoredLocation.getLongitude());
                            DriverLogSave("Location", DistanceWithLogText);
                        } else {
                            String DistanceWithLogText = "(Restore Location)";

                            DistanceWithLogText += " Status : " + (Prefs.getInt("RunningBookingStatus", 0));
                            DistanceWithLogText += " Lat : " + (location.getLatitude());
                            DistanceWithLogText += " Lng : " + (location.getLongitude());
                            DriverLogSave("Location", DistanceWithLogText);
                        }
                    } else {
                        String DistanceWithLogText = "(Restore Location-1)";

                        DistanceWithLogText += " Status : " + (Prefs.getInt("RunningBookingStatus", 0));
                        DistanceWithLogText += " Lat : " + (location.getLatitude());
                        DistanceWithLogText += " Lng : " + (location.getLongitude());
                        DriverLogSave("Location", DistanceWithLogText);
                    }
                } else {
                    String DistanceWithLogText = "(Restore Location-2)";

                    DistanceWithLogText += " Status : " + (Prefs.getInt("RunningBookingStatus", 0));
                    DistanceWithLogText += " Lat : " + (location.getLatitude());
                    DistanceWithLogText += " Lng : " + (location.getLongitude());
                    DriverLogSave("Location", DistanceWithLogText);
                }
            } else {
                String DistanceWithLogText = "(Restore Location-3)";

                DistanceWithLogText += " Status : " + (Prefs.getInt("RunningBookingStatus", 0));
                DistanceWithLogText += " Lat : " + (location.getLatitude());
                DistanceWithLogText += " Lng : " + (location.getLongitude());
                DriverLogSave("Location", DistanceWithLogText);
            }
        } catch (Exception ex) {
            String DistanceWithLogText = "(Restore Location-4)";

            DistanceWithLogText += " Status : " + (Prefs.getInt("RunningBookingStatus", 0));
            DistanceWithLogText += " Lat : " + (location.getLatitude());
            DistanceWithLogText += " Lng : " + (location.getLongitude());
            DriverLogSave("Location", DistanceWithLogText);
        }
        return restoredLocation;
    }

    /**
     * Wraps one point in a new LocationModel with StartKM "0" and stores it. The int from
     * saveTrackingLocation is returned unchanged, and AddLocation treats a positive value as an
     * id.
     */
    public int SaveRunningBookingLocation(String Lat, String Lng, String Dist, String CreationDate, int IsSync, String Speed, String Accuracy, String Altitude, String Bearing, String Extra, String Provider, String Time, String BookingID, String JourneyStatus) {
        int response = 0;
        lm = new LocationModel();
        lm.setLat(Lat);
        lm.setLng(Lng);
        lm.setDist(Dist);
        lm.setCreationDate(CreationDate);
        lm.setIsSync(IsSync);
        lm.setSpeed(Speed);
        lm.setAccuracy(Accuracy);
        lm.setAltitude(Altitude);
        lm.setBearing(Bearing);
        lm.setExtra(Extra);
        lm.setProvider(Provider);
        lm.setJourneyStatus(JourneyStatus);
        lm.setTime(Time);
        lm.setBookingID(BookingID);
        lm.setStartKM(String.valueOf(0));
        response = getDataFromLocal.saveTrackingLocation(lm);
        return response;
    }

    /**
     * Hands the entry to DriverLogSave.SaveLogServer with this provider's context.
     */
    public void DriverLogSave(String Type, String Log) {
        _objDeiverLog.SaveLogServer(mContext, Type, Log);
    }

    /**
     * Sends the dashboard coordinates only with network and when both are positive. The first call
     * sends at once; later calls send at most once per 70 000 ms. The stamp is written before
     * sending, so a failed send still waits out the interval.
     */
    public void SendDriverLiveLocationToServer() {
        try {
            if (Utils.isNetworkAvailable(mContext)) {

                if (Prefs.getDouble("DashboardLastLocLat", 0.0) > 0 && Prefs.getDouble("DashboardLastLocLng", 0.0) > 0) {
                    if (Prefs.getLong("DriverLastSyncDateTime", 0L) == 0) {
                        Prefs.putLong("DriverLastSyncDateTime", System.currentTimeMillis());
                        _driveLocUpdate.SendDriverLocationToServer(mContext, Prefs.getInt("RunningBookingId", 0), Prefs.getInt("DriverId", 0), Prefs.getString("DriverName", ""), Utils.getDeviceId(mContext), Prefs.getInt("DriverStatus", 0), Prefs.getDouble("DashboardLastLocLat", 0.0), Prefs.getDouble("DashboardLastLocLng", 0.0), "0");
                    }else{
                        if(System.currentTimeMillis() - Prefs.getLong("DriverLastSyncDateTime", 60000L)>=70000L){
                            Prefs.putLong("DriverLastSyncDateTime", System.currentTimeMillis());
                            _driveLocUpdate.SendDriverLocationToServer(mContext, Prefs.getInt("RunningBookingId", 0), Prefs.getInt("DriverId", 0), Prefs.getString("DriverName", ""), Utils.getDeviceId(mContext), Prefs.getInt("DriverStatus", 0), Prefs.getDouble("DashboardLastLocLat", 0.0), Prefs.getDouble("DashboardLastLocLng", 0.0), "0");
                        }
                    }
                } else {
                    Log.d("DriverLocation", "DriverLocation locations location zero");

                }
            }
        } catch (Exception ex) {
            Log.d("DriverLocation", "DriverLocation locations error : " + ex.toString());
        }
    }

    /**
     * Sends only when getJsonLocationLocalExceptLast returns more than one row for the booking.
     * The first send is immediate, then at most once per 60 000 ms. A null result throws, and the
     * catch logs it.
     */
    public void SendBookingLocationToServer() {
        try {
            Log.d("BookingLocation", "SendBookingLocationToServer");
            if (Utils.isNetworkAvailable(mContext)) {

                LocationData objLd = new LocationData(mContext);

                JSONArray jsArr = new JSONArray();
                jsArr = objLd.getJsonLocationLocalExceptLast(String.valueOf(Prefs.getInt("RunningBookingId", 0)));
                if (jsArr.length() > 1) {
                    if (Prefs.getLong("RunningBookingLastSyncDateTime", 0L) == 0) {
                        Log.d("BookingLocation", "SendBookingLocationToServer Zero Ok");
                        Prefs.putLong("RunningBookingLastSyncDateTime", System.currentTimeMillis());
                        _bookingLocUpdate.SendBookingLocationToServer(mContext, Prefs.getInt("RunningBookingId", 0));
                    } else {
                        if (System.currentTimeMillis() - Prefs.getLong("RunningBookingLastSyncDateTime", System.currentTimeMillis()) >= 60000L) {
                            Log.d("BookingLocation", "SendBookingLocationToServer 1 Min Ok");
                            Prefs.putLong("RunningBookingLastSyncDateTime", System.currentTimeMillis());
                            _bookingLocUpdate.SendBookingLocationToServer(mContext, Prefs.getInt("RunningBookingId", 0));
                        }
                    }
                } else {
                    Log.d("BookingLocation", "SendBookingLocationToServer No Location");

                }

            }
        } catch (Exception e) {

            Log.d("BookingLocation", "Booking Location Error : " + e.toString());

        }

    }

    /**
     * The whole pending log list is loaded just to test that it is non-empty. The stamp moves only
     * when logs exist, so after an idle period new logs go out as soon as a minute has passed
     * since the last send.
     */
    public void SendDriverLogToServer() {
        try {
            if (Utils.isNetworkAvailable(mContext)) {
                ArrayList<BroadCastLog> GetDriverAllLog = getDataFromLocal.getDriverLogList();

                if (Prefs.getLong("DriverLogLastSyncDateTime", 0) == 0) {
                    if (GetDriverAllLog.size() > 0) {
                        Prefs.putLong("DriverLogLastSyncDateTime", System.currentTimeMillis());
                        _objDeiverLog.SendDriverPendingLog(mContext);
                    }
                } else {

                    if (System.currentTimeMillis() - Prefs.getLong("DriverLogLastSyncDateTime", System.currentTimeMillis()) >= 60000) {

                        if (GetDriverAllLog.size() > 0) {
                            Prefs.putLong("DriverLogLastSyncDateTime", System.currentTimeMillis());
                            _objDeiverLog.SendDriverPendingLog(mContext);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            logger.info("DriverLog", "Driver log update error on : " + ex.toString());
        }
    }

    /**
     * Has no try block, so failures propagate to handleServiceWakeupPerThirtySec and are swallowed
     * there. The local query runs before the network check. A sync is triggered immediately the
     * first time, then at most once per 60 000 ms.
     */
    public void SendLongLatLngToSever() {
        if (Prefs.getInt("RunningBookingId", 0) > 0) {
            int BookingId = Prefs.getInt("RunningBookingId", 0);

            ArrayList<LongDistanceCalculationData> GetLongDistanceCalculation = getDataFromLocal.getLongDistanceCalculation(String.valueOf(BookingId));
            ArrayList<LongDistanceCalculationData> alltrackinglocationUpdate = new ArrayList<>();
            if (GetLongDistanceCalculation != null) {
                if (GetLongDistanceCalculation.size() > 0) {
                    Log.d("LongDistance", "Long Distance Found Start Calculating");
                    if (Utils.isNetworkAvailable(mContext)) {

                        if (Prefs.getLong("RunningBookingLongLastSyncDateTime", 0L) == 0) {
                            Prefs.putLong("RunningBookingLongLastSyncDateTime", System.currentTimeMillis());
                            _longDistanceMng.LongLatLngCalculation(mContext, "Location");
                        } else {
                            if (System.currentTimeMillis() - Prefs.getLong("RunningBookingLongLastSyncDateTime", System.currentTimeMillis()) >= 60000L) {
                                Prefs.putLong("RunningBookingLongLastSyncDateTime", System.currentTimeMillis());
                                _longDistanceMng.LongLatLngCalculation(mContext, "Location");
                            }
                        }

                    }
                }

            }
        }
    }


    /**
     * The debug tone plays before the delegate check, so it sounds even with no delegate. The
     * radius travels on the location object.
     */
    protected void handleStationary (Location location, float radius) {

        playDebugTone(android.media.ToneGenerator.TONE_CDMA_ABBR_ALERT);

        if (mDelegate != null) {
            BackgroundLocation backgroundLocation = new BackgroundLocation(PROVIDER_ID, location);
            backgroundLocation.setRadius(radius);

            backgroundLocation.setMockLocationsEnabled(hasMockLocationsEnabled());

            mDelegate.onStationary(backgroundLocation);
        }
    }

    /**
     * Same as the overload above, but no radius is set.
     */
    protected void handleStationary(Location location) {

        playDebugTone(android.media.ToneGenerator.TONE_CDMA_ABBR_ALERT);

        if (mDelegate != null) {
            BackgroundLocation backgroundLocation = new BackgroundLocation(PROVIDER_ID, location);

            backgroundLocation.setMockLocationsEnabled(hasMockLocationsEnabled());

            mDelegate.onStationary(backgroundLocation);
        }
    }

    protected void handleActivity(DetectedActivity activity) {
        if (mDelegate != null) {
            mDelegate.onActivity(new BackgroundActivity(PROVIDER_ID, activity));
        }
    }

    /**
     * Wraps the message in a PluginException with code 1000, then passes it to the delegate if one
     * is set.
     */
    protected void handleSecurityException(SecurityException e) {
        PluginException error = new PluginException(e.getMessage(), 1000);
        if (mDelegate != null) {
            mDelegate.onError(error);
        }
    }

    /**
     * Shows nothing unless debugging is enabled in the current config.
     */
    protected void showDebugToast (String msg) {
        if (mConfig.isDebugging()) {
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the "mock_location" secure setting. A missing setting returns null, which does not
     * equal "1", so the result is false.
     */
    public Boolean hasMockLocationsEnabled() {
        String isMock = Settings.Secure.getString(mContext.getContentResolver(), "mock_location");
        return "1".equals(isMock);
    }

    /**
     * Plays for 1000 ms. Silent before onCreate, after onDestroy, or when debugging is off.
     */
    protected void playDebugTone (int tone) {
        if (toneGenerator != null && mConfig.isDebugging()) {
            toneGenerator.startTone(tone, 1000);
        }
    }
}
