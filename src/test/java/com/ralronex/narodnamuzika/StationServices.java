package com.ralronex.narodnamuzika;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a station's services under Robolectric, which only records startService and binds no real
 * service: AudioService and AudioCacheService are created and handed to bindService, started intents (not the bind
 * intent, which carries no track index) are delivered to their service (an IntentService's onHandleIntent runs in line), and MediaPlayer learns the
 * station's tracks, remote and bundled (streams an hour long, files a minute).
 */
final class StationServices {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.setupService(AudioService.class);
    final AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    StationServices(String stationClass) throws IOException {
        services.put(AudioService.class, audio);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        services.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // A bundled file is opened as a descriptor into the app's package: it is known by its offset there.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled@" + offset);
        learnTracks(stationClass);
    }

    /** Tells MediaPlayer of the station's tracks. */
    void learnTracks(String stationClass) throws IOException {
        Resources r = app.getResources();
        String station = stationClass.substring(stationClass.lastIndexOf('.') + 1);
        String[] files = r.getStringArray(r.getIdentifier(station + "_track_files", "array", app.getPackageName()));
        String[] types = r.getStringArray(r.getIdentifier(station + "_track_types", "array", app.getPackageName()));
        for (int i = 0; i < files.length; i++) {
            boolean stream = AudioItem.Kind.fromString(i < types.length ? types[i] : null).isStream();
            ShadowMediaPlayer.addMediaInfo(files[i].contains("://") ? DataSource.toDataSource(files[i]) : bundled(station + "/" + files[i]),
                    new ShadowMediaPlayer.MediaInfo(stream ? 3600000 : 60000, 0));
        }
    }

    private DataSource bundled(String asset) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(asset);
        try {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }

    /** Delivers every started intent (and those they start in turn), then lets the main thread run. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            app.getPackageManager().getServiceInfo(intent.getComponent(), 0); // declared in the manifest
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (AudioService.ACTION_START.equals(intent.getAction()) && !intent.hasExtra(AudioService.EXTRA_TRACK_INDEX)
                    || type == AudioCacheService.class && intent.getAction() == null) {
                continue; // the station's bindService, which Robolectric records as a start too
            }
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type, service);
            }
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
