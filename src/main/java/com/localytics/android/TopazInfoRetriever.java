/*
 * Gathers install-level analytics facts: an advertising ID looked up in the background, and a
 * cached map holding the first-install identity, last-access and activation dates, first-install
 * and first-run flags, session count and first-install app version. Each getter that takes a
 * Context first calls loadTopazData, which fills the map once from a serialized map file on
 * external storage, overlays the default shared preferences, then derives the flags or creates a
 * new identity. The map is never rebuilt once set, so later preference writes, including those
 * from persistFirstInstallIdentity, do not change what the getters return.
 */
package com.localytics.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.beltatia.ageassurance.AdIdSwapperKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class TopazInfoRetriever
{
    /**
     * Written by the background lookup and read by getAdvertisingId; stays null until that lookup
     * succeeds.
     */
    private static String advertisingId;
    private static Map topazData;

    /**
     * One worker thread, so repeated lookups run one after another rather than in parallel.
     */
    private static final Executor adIdRetrieverExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "TopazGoogleAdIdRetriever"));

    // Classes that may appear in the serialized Topaz data map.
    private static final Set<String> STORED_DATA_CLASSES = new HashSet<>(Arrays.asList(
        HashMap.class.getName(),
        String.class.getName(),
        Boolean.class.getName(),
        Character.class.getName(),
        Number.class.getName(),
        Byte.class.getName(),
        Short.class.getName(),
        Integer.class.getName(),
        Long.class.getName(),
        Float.class.getName(),
        Double.class.getName()
    ));

    /**
     * Rejects any class descriptor outside STORED_DATA_CLASSES before it is resolved; Number must
     * be listed because deserializing Integer, Long and the other boxed numbers also resolves
     * their superclass descriptor.
     */
    private static ObjectInputStream openStoredDataStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!STORED_DATA_CLASSES.contains(desc.getName())) {
                    // Thrown out of readObject and caught by the catch at the end of the
                    // file-reading block, so the file contributes no values at all.
                    throw new InvalidClassException(desc.getName(), "Unexpected class in Topaz data");
                }
                return super.resolveClass(desc);
            }
        };
    }

    public static void init(Context context) {
        // Returns early only after a lookup has succeeded; calls made while one is still running
        // queue another lookup.
        if (advertisingId != null) {
            return;
        }

        // The advertising ID lookup blocks, so it runs on the worker thread instead of the
        // caller's.
        adIdRetrieverExecutor.execute(() -> {
            try {
                final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                advertisingId = AdIdSwapperKt.getOriginalId(info);
            } catch (Exception e) {
                Logger.warn(TopazInfoRetriever.class, "Couldn't get advertising ID", e);
            }
        });
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static String getLastAccessDate(Context context) {
        loadTopazData(context);
        return (String)topazData.get("last_access");
    }

    public static String getActivationDate(Context context) {
        loadTopazData(context);
        return (String)topazData.get("activation_date");
    }

    public static String getFirstInstallId(Context context) {
        loadTopazData(context);
        return (String)topazData.get("fiu");
    }

    /**
     * Persists the first install identity and its activation date to the default shared
     * preferences if no identity has been persisted there yet.
     */
    public static synchronized void persistFirstInstallIdentity(final Context context)
    {
        loadTopazData(context);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Once an identity is in the preferences it is never overwritten, so the first successful
        // call fixes the identity for later runs.
        if (sharedPreferences.contains("fiu"))
        {
            // Nothing to persist.
            return;
        }

        final String fiu = (String)topazData.get("fiu");
        final String activationDate = (String)topazData.get("activation_date");

        // Skips the write when the loaded data lacks either value, for example when the identity
        // came from the file without an activation date.
        if (fiu == null || activationDate == null)
        {
            return;
        }

        // last_access is not written here, only the identity and activation date.
        sharedPreferences.edit()
            .putString("fiu", fiu)
            .putString("activation_date", activationDate)
            .apply();
    }

    public static boolean isFirstInstall(Context context) {
        loadTopazData(context);
        return "true".equals(topazData.get("FIRSTINSTALL"));
    }

    public static boolean isFirstRun(Context context) {
        loadTopazData(context);
        return "true".equals(topazData.get("FIRSTRUN"));
    }

    public static long getSessionCount(Context context) {
        loadTopazData(context);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read straight from the preferences, not from the cached map, with 1 when no count is
        // stored.
        return sharedPreferences.getLong("session_count", 1);
    }

    public static String getFirstInstallAppVersion(Context context) {
        loadTopazData(context);
        // Both keys are always filled by loadTopazData, so this yields the form "name (code)"
        // rather than null placeholders.
        return String.format("%s (%s)", topazData.get("first_install_version_name"), topazData.get("first_install_version_code"));
    }

    @SuppressWarnings("unchecked")
    private static synchronized void loadTopazData(Context context) {
        // Cached after the first call; the map is assigned before loading, so a failed file read
        // still leaves a map that is never retried.
        if (topazData != null) {
            return;
        }

        topazData = new HashMap();

        Logger.log(TopazInfoRetriever.class, "Retrieving Topaz information");

        final String[] dataNeeded = {
            "fiu",              //first install id
            "last_access",      //last active date for the install id
            "activation_date",  //activation date for the install id
            "FIRSTINSTALL",     //whether or not this is the first install
            "FIRSTRUN",         //whether or not this is the first run
            "session_count",    //number of times opened
            "first_install_version_name", //first install version name
            "first_install_version_code"  //first install version code
        };

        try {
            boolean canAccessExternalStorage = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            String state = Environment.getExternalStorageState();

            // Read-only media is accepted since the file is only read.
            if (canAccessExternalStorage && (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
                String packageDir = context.getPackageName().replace('.', '-');
                // For package com.example.app, packageDir is com-example-app and the path is
                // com-example-app/com-example-appshared-pref_topaz.ser under the external storage
                // root.
                String storedDataSubPath = packageDir + "/" + packageDir + "shared-pref_topaz.ser";

                File file = new File(Environment.getExternalStorageDirectory(), storedDataSubPath);

                if (file.exists()) {
                    Map fileMap;
                    try (FileInputStream fis = new FileInputStream(file);
                         ObjectInputStream ois = openStoredDataStream(fis)) {
                        // A top-level object that is not a HashMap throws ClassCastException,
                        // which the outer catch logs like any other read failure.
                        fileMap = (HashMap)ois.readObject();
                    }

                    for (int i = 0; i < dataNeeded.length; i++) {
                        String key = dataNeeded[i];

                        if (fileMap.containsKey(key)) {
                            // String.valueOf turns stored Boolean or numeric values into text, so
                            // Boolean true becomes "true" and matches the string comparisons in
                            // isFirstInstall and isFirstRun.
                            topazData.put(key, String.valueOf(fileMap.get(key)));
                        }
                    }
                }
                else {
                    Logger.warn(TopazInfoRetriever.class, "Can't retrieve Topaz info: serialized file not available");
                }
            }
            else {
                Logger.warn(TopazInfoRetriever.class, "Can't retrieve Topaz info: no permission or SD card not available");
            }
        }
        catch (Exception e) {
            Logger.warn(TopazInfoRetriever.class, "Can't retrieve Topaz info", e);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> sharedPrefMap = sharedPreferences.getAll();

        for (int i = 0; i < dataNeeded.length; i++) {
            String key = dataNeeded[i];

            if (sharedPrefMap.containsKey(key)) {
                // Runs after the file read, so a preference value replaces a file value for the
                // same key.
                topazData.put(key, String.valueOf(sharedPrefMap.get(key)));
            }
        }

        if (topazData.containsKey("fiu")) {
            // First install when the persisted identity matches the stored 'last_install';
            // first run when no identity has been persisted in the shared preferences yet.
            boolean isFirstInstall = sharedPreferences.contains("fiu") &&
                    sharedPreferences.getString("fiu", "[fiu]").equals(sharedPreferences.getString("last_install", "[last_install]"));
            // True when the identity came only from the file and has not yet been saved to the
            // preferences. The first-install check above needs a stored last_install; if it is
            // missing, the different defaults "[fiu]" and "[last_install]" make the comparison
            // false.
            boolean isFirstRun = !sharedPreferences.contains("fiu");

            // Any flags read from the file or preferences are replaced here, as they are in the
            // other branch, so the stored values never reach the getters.
            topazData.put("FIRSTINSTALL", String.valueOf(isFirstInstall));
            topazData.put("FIRSTRUN", String.valueOf(isFirstRun));
        }
        else {
            // Use a device-derived identity when possible; fall back to a random UUID otherwise.
            final String fiu = FirstInstallIdGenerator.generate(context);
            // The new identity lives only in this map until persistFirstInstallIdentity writes it
            // to the preferences.
            topazData.put("fiu", fiu != null ? fiu : UUID.randomUUID().toString());
            topazData.put("last_access", formatDate(new Date()));
            topazData.put("activation_date", formatDate(new Date()));
            topazData.put("FIRSTINSTALL", Boolean.TRUE.toString());
            topazData.put("FIRSTRUN", Boolean.TRUE.toString());
        }

        if (!topazData.containsKey("session_count")) {
            // Matches the default of 1 used by getSessionCount.
            topazData.put("session_count", "1");
        }

        if (!topazData.containsKey("first_install_version_name")) {
            // With no stored value, the currently installed app version stands in as the
            // first-install version.
            topazData.put("first_install_version_name", DeviceInfoRetriever.getAppVersionName(context));
        }

        if (!topazData.containsKey("first_install_version_code")) {
            topazData.put("first_install_version_code", String.valueOf(DeviceInfoRetriever.getAppVersionCode(context)));
        }

        Logger.log(TopazInfoRetriever.class, "Retrieved Topaz data: %s", topazData);
    }

    private static String formatDate(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Dates are UTC days, so the day boundary does not depend on the device's time zone.
        sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return sdf.format(date);
    }

}
