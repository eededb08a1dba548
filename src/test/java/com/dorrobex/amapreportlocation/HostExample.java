package com.dorrobex.amapreportlocation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The start: plays the APICloud engine (a page, the module created for it, its calls, the page's
 * callback) and Android (permissions, the service that startLocation starts, the GPS, the alarm
 * manager) under Robolectric. The tests run the module through it too. See README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    static final long STEP = 50;

    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final List<JSONObject> results = new ArrayList<>();
    boolean echo;
    UZWebView page;
    UzAMapReportLoc module;
    ServiceController<IntervalService> service;
    private double[] mFix;

    @Test
    public void run() throws Exception {
        echo = true;
        start(System.getProperty("json"));
        for (String fix : System.getProperty("fixes", "").split(";")) {
            String[] latLon = fix.split(",");
            feed(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
            pass(service.get().getInterval());
        }
        stop();
        page.close();
        System.out.println("stopped");
    }

    // The engine opens a page, creates the module for it and calls startLocation; Android starts
    // the service the module asked for, in a device's order.
    void start(String json) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page = new UZWebView(app);
        module = new UzAMapReportLoc(page);
        module.jsmethod_startLocation(new UZModuleContext(new JSONObject(json), ret -> {
            results.add(ret);
            if (echo) System.out.println(ret);
        }));
        Intent started = ours(shadowOf(app)::getNextStartedService);
        service = Robolectric.buildService(IntervalService.class, started);
        service.get().onCreate();
        service.get().onStartCommand(started, 0, 1);
    }

    // From now on the device's GPS reports this position.
    void feed(double lat, double lon) {
        mFix = new double[] {lat, lon};
    }

    // Device time passes, in step with real time for AMap's own threads: the GPS reports, the main
    // looper runs, and a due alarm reaches the running service. Returns whether the page got a
    // result.
    boolean pass(long ms) throws Exception {
        int before = results.size();
        for (long t = 0; t < ms; t += STEP) {
            if (mFix != null) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(mFix[0]);
                fix.setLongitude(mFix[1]);
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(gps).simulateLocation(fix);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            Thread.sleep(STEP);
            ScheduledAlarm due = shadowOf(alarms).peekNextScheduledAlarm();
            if (service != null && due != null && due.triggerAtTime <= System.currentTimeMillis()) {
                deliverAlarm();
            }
        }
        return results.size() > before;
    }

    // Device time passes until the page gets a result, ten seconds at most; returns it, or null.
    JSONObject await() throws Exception {
        int before = results.size();
        for (long t = 0; t < 10000 && results.size() == before; t += STEP) {
            pass(STEP);
        }
        return results.size() > before ? results.get(results.size() - 1) : null;
    }

    // The alarm manager delivers the next alarm's intent to the running service.
    Intent deliverAlarm() {
        Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        service.get().onStartCommand(intent, 0, 2);
        return intent;
    }

    // The page calls stopLocation, and Android destroys the service it stopped.
    void stop() throws Exception {
        module.jsmethod_stopLocation(new UZModuleContext(new JSONObject(), ret -> { }));
        if (ours(shadowOf(app)::getNextStoppedService) != null) {
            service.destroy();
            service = null;
        }
    }

    // The next IntervalService intent in Android's list of started or stopped services, or null;
    // AMap's own threads start and stop its APSService too.
    private static Intent ours(Supplier<Intent> services) {
        Intent intent;
        do {
            intent = services.get();
        } while (intent != null && !intent.getComponent().getClassName().equals(IntervalService.class.getName()));
        return intent;
    }
}
