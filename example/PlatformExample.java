/*
 * Calls the platform layer's Unity-facing entry points one after another and prints what each
 * returns. The steps cover device and identity info, networking headers, lifecycle events,
 * telemetry, analytics with a listener and an upload, consent, Google sign-in and age assurance.
 * PlatformRoutes serves the analytics, age assurance configuration and geolocation endpoints, and
 * system properties point the libraries at it. Asynchronous answers are awaited with waitFor,
 * which pumps the main looper until a condition holds, often a callback class's static answered
 * flag. The analytics started here is reused by later examples.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.beltatia.ageassurance.AdIdSwapperKt;
import com.beltatia.platform.DeviceInfo;
import com.beltatia.platform.PlatformIdentification;
import com.beltatia.platform.core.PlatformNetworking;
import com.beltatia.platform.core.applicationevents.ApplicationEvents;
import com.beltatia.platform.core.applicationevents.IApplicationEventsObserver;
import com.beltatia.platform.core.playerconsent.PlayerConsent;
import com.beltatia.platform.core.telemetry.IAndroidTelemetryObserver;
import com.beltatia.platform.core.telemetry.Telemetry;
import com.beltatia.platform.services.analytics.AnalyticsListener;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform_unity.ageassurance.AgeAssuranceUnityBridge;
import com.beltatia.platform_unity.ageassurance.IAgeAssuranceCallback;
import com.beltatia.platform_unity.googlesignin.GoogleSignInUnityBridge;
import com.beltatia.platform_unity.googlesignin.IGoogleSignInCallback;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.eldatec.libs.analytics.AnalyticsInfo;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.google.gson.JsonParser;
import com.localytics.android.TopazClient;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import stubserver.PlatformRoutes;
import stubserver.StandInServer;

/** The platform part's Unity-facing entry points, called as Unity's C# calls them. */
class PlatformExample {
    static void run() throws Exception {
        Activity activity = UnityPlayer.currentActivity;
        // register returns the server's base URL, which is reused for all three endpoints below.
        String server = PlatformRoutes.register();
        System.setProperty("battletanks.topaz.url", server);
        System.setProperty("battletanks.ageassurance.config.url", server + "/v1/configurations");
        System.setProperty("battletanks.geolocation.url", server + "/v1/geolocation");
        // Config for the development environment, which is the one
        // AgeAssuranceUnityBridge.initialize names later.
        PlatformRoutes.ageAssuranceConfigs.put("development", JsonParser.parseString(
                "{\"forceAdIdSwap\":false,\"skipAgeCheck\":true,\"regionAllowlist\":[{\"country\":\"US\",\"region\":\"CA\"}]}").getAsJsonObject());
        // The geolocation answer is keyed by the loopback address that requests from this process
        // arrive from.
        PlatformRoutes.locations.put("127.0.0.1", JsonParser.parseString(
                "{\"countryCode\":\"US\",\"countryName\":\"United States\",\"regionCode\":\"CA\",\"regionName\":\"California\",\"cityName\":\"San Jose\",\"timeZone\":\"America/Los_Angeles\"}").getAsJsonObject());

        Example.print("DeviceInfo: " + DeviceInfo.getAvailableMemoryMB(activity) + " MB free, app " + DeviceInfo.getAppVersionName(activity)
                + " (" + DeviceInfo.getAppVersionCode(activity) + "), Android " + DeviceInfo.getSystemVersion() + " sdk " + DeviceInfo.getSystemSdkInt()
                + ", " + DeviceInfo.getLanguageCode() + "-" + DeviceInfo.getRegionCode(activity) + " " + DeviceInfo.getRegionTimezone()
                + ", " + DeviceInfo.getBrand() + " " + DeviceInfo.getDeviceModel() + ", rooted " + DeviceInfo.isRooted()
                + ", play services " + DeviceInfo.isGooglePlayServicesAvailable(activity));
        String[] adId = new String[1];
        // getAdId runs on its own thread, joined right away, so the call is not made on the main
        // thread; the one-element array carries the result out of the lambda.
        Thread adIdThread = new Thread(() -> adId[0] = PlatformIdentification.getAdId(activity));
        adIdThread.start();
        adIdThread.join();
        Example.print("PlatformIdentification: build " + PlatformIdentification.getBuildNumber(activity) + ", device id "
                + PlatformIdentification.getPlatformDeviceId(activity) + ", ad id '" + adId[0] + "', legacy install id '"
                + PlatformIdentification.getLegacyInstallId(activity, "topaz-app-key") + "'");

        // Headers are passed as one JSON object of name/value pairs.
        PlatformNetworking.setPlatformHeaderFromJSON("{\"Wildlife-Platform-Player-Id\":\"player-42\",\"Wildlife-Platform-Player-Token\":\"token-1\"}");
        Example.print("PlatformNetworking headers: " + PlatformNetworking.INSTANCE.getPlatformHeaders());

        // Android creates the manifest's providers (androidx.startup's, which attaches the process
        // lifecycle) at process start; Robolectric only when first asked, so ask, then bring an
        // activity to the foreground as the process's first.
        activity.getContentResolver().acquireContentProviderClient("com.cyrator.battletanksbeta.androidx-startup").close();
        Robolectric.buildActivity(Activity.class).setup();
        ApplicationEvents.initialize(activity);
        // Registered after the first activity, so the observer sees the second activity's create
        // and resume, then its stop and destroy.
        ApplicationEvents.register(activity, new LifecycleObserver());
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        other.pause().stop().destroy();
        activity.getApplication().onLowMemory();

        // The setup callback creates the counter that addCounter below increments; it is
        // registered before the observer is set.
        Telemetry.registerSetupCallback(() -> {
            Telemetry.INSTANCE.createCounter("platform.example.calls", "calls", "1", null);
            return Unit.INSTANCE;
        });
        Telemetry.setObserver(new TelemetryObserver());
        // Tags go in as a map; the observer's addCounter receives them as a single string.
        Telemetry.INSTANCE.addCounter("platform.example.calls", 1, Collections.singletonMap("part", "platform"));

        // The analytics initialized here is what AdsExample and NotificationsExample find already
        // set up later in the run.
        AnalyticsWrapper.init(activity, "topaz-app-key", "account-7", true);
        AnalyticsManager.getInstance().addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> params, boolean isReal) {
                Example.print("analytics listener: " + name + " " + params);
            }
        });
        // Events are sent only after the client reports itself initialized.
        waitFor(TopazClient::isInitialized);
        Example.print("analytics session open, fiu " + AnalyticsWrapper.getFIU());
        AnalyticsWrapper.sendEvent("MatchEnded", "{\"result\":\"win\"}");
        AnalyticsWrapper.trackScreen("Garage");
        // The older analytics wrapper is reached through its static instance and takes a map
        // rather than a JSON string.
        com.eldatec.libs.analytics.unity.AnalyticsWrapper.instance.sendEvent("LegacyEvent", Collections.singletonMap("from", "catalog-libs"));
        Example.print("catalog-libs getInfo DEVICE_MODEL " + com.eldatec.libs.analytics.AnalyticsManager.getInstance().getInfo(AnalyticsInfo.DEVICE_MODEL)
                + ", REGION_CODE " + com.eldatec.libs.analytics.AnalyticsManager.getInstance().getInfo(AnalyticsInfo.REGION_CODE));

        // Consent is set through GDPRHelper and read back both as PlayerConsent's legacy value and
        // from GDPRHelper itself.
        GDPRHelper.getInstance().setCurrentConsent(activity, GDPRHelper.ConsentStatus.Granted);
        Example.print("PlayerConsent legacy consent " + new PlayerConsent(activity).getLegacyConsent()
                + ", GDPRHelper " + GDPRHelper.getInstance().getCurrentConsent());

        // No credential provider on this machine: the host's framework credential service is absent,
        // as on a device without one.
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService("credential");
        // String concatenation evaluates left to right, so initialize runs before isAvailable, and
        // isAvailable before signIn.
        Example.print("GoogleSignIn initialize " + GoogleSignInUnityBridge.initialize(activity, new SignInCallback())
                + ", available " + GoogleSignInUnityBridge.isAvailable() + ", signIn started " + GoogleSignInUnityBridge.signIn());
        // answered is set by either the success or the failure callback, so the wait ends either
        // way.
        waitFor(() -> SignInCallback.answered);
        Example.print("GoogleSignIn signed in " + GoogleSignInUnityBridge.isSignedIn() + ", id " + GoogleSignInUnityBridge.getGoogleId()
                + ", token " + GoogleSignInUnityBridge.getIdToken() + ", signOut " + GoogleSignInUnityBridge.signOut());

        Example.print("AgeAssurance initialize " + AgeAssuranceUnityBridge.initialize("player-42", "development"));
        AgeAssuranceUnityBridge.requestAgeSignals(activity, new AgeCallback());
        waitFor(() -> AgeCallback.answered);
        Example.print("AgeAssurance lower " + AgeAssuranceUnityBridge.getAgeLower() + ", upper " + AgeAssuranceUnityBridge.getAgeUpper()
                + ", verification " + AgeAssuranceUnityBridge.getVerificationStatus() + ", resolution " + AgeAssuranceUnityBridge.getResolutionStatus()
                + ", child " + AgeAssuranceUnityBridge.isChild() + ", available " + AgeAssuranceUnityBridge.isAgeVerificationAvailable());
        Example.print("ad id read through the swapper: " + AdIdSwapperKt.interceptGetId() + ", limited " + AdIdSwapperKt.interceptIsLimitAdTrackingEnabled());

        // Forces queued events out; the wait below ends once a request path ending in /uploads is
        // recorded.
        AnalyticsWrapper.triggerAllEventsUpload();
        waitFor(() -> topazUpload() != null);
        StandInServer.Request upload = topazUpload();
        // The body is parsed once for each field read: the size of the records array and the
        // header object.
        Example.print("Topaz upload reached the stand-in: " + upload.method + " " + upload.path + ", "
                + JsonParser.parseString(upload.body).getAsJsonObject().getAsJsonArray("records").size() + " records, header "
                + JsonParser.parseString(upload.body).getAsJsonObject().get("header"));
    }

    /**
     * Returns the first recorded request whose path ends in /uploads, or null while none has
     * arrived.
     */
    static StandInServer.Request topazUpload() {
        for (StandInServer.Request request : StandInServer.requests) {
            if (request.path.endsWith("/uploads")) return request;
        }
        return null;
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 2000 rounds of idle plus a 10 ms sleep, about 20 seconds. On timeout it
        // returns without error, after one last idle.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static class LifecycleObserver implements IApplicationEventsObserver {
        public void onActivityCreated() { Example.print("ApplicationEvents: onActivityCreated"); }
        public void onActivityResumed() { Example.print("ApplicationEvents: onActivityResumed"); }
        public void onActivityStopped() { Example.print("ApplicationEvents: onActivityStopped"); }
        public void onActivityDestroyed() { Example.print("ApplicationEvents: onActivityDestroyed"); }
        public void onMemoryEvent(int level) { Example.print("ApplicationEvents: onMemoryEvent " + level); }
    }

    /**
     * The create methods return a handle string prefixed by the instrument kind:
     * createCounter("platform.example.calls", ...) returns counter:platform.example.calls. Only
     * counter additions are printed; gauge and histogram values are dropped.
     */
    static class TelemetryObserver implements IAndroidTelemetryObserver {
        public String createCounter(String name, String description, String unit, String tags) {
            Example.print("Telemetry: createCounter " + name);
            return "counter:" + name;
        }
        public void addCounter(String instrument, int value, String tags) { Example.print("Telemetry: addCounter " + instrument + " +" + value + " " + tags); }
        public String createGauge(String name, String description, String unit, String tags) { return "gauge:" + name; }
        public void setGauge(String instrument, int value, String tags) { }
        public String createHistogram(String name, String description, String unit, String tags, String buckets) { return "histogram:" + name; }
        public void observeHistogram(String instrument, double value, String tags) { }
    }

    static class SignInCallback implements IGoogleSignInCallback {
        /**
         * volatile because the callback may run on another thread while waitFor polls the flag on
         * the main thread. Only the two sign-in outcomes set it, not sign-out.
         */
        static volatile boolean answered;
        public void OnSignInSuccess(String googleId, String idToken, String displayName) { answered = true; Example.print("GoogleSignIn: OnSignInSuccess " + googleId); }
        public void OnSignInFailure(String errorMessage) { answered = true; Example.print("GoogleSignIn: OnSignInFailure " + errorMessage); }
        public void OnSignOutSuccess() { Example.print("GoogleSignIn: OnSignOutSuccess"); }
        public void OnSignOutFailure(String errorMessage) { Example.print("GoogleSignIn: OnSignOutFailure " + errorMessage); }
    }

    static class AgeCallback implements IAgeAssuranceCallback {
        /**
         * Set by either outcome, and volatile for the same cross-thread polling.
         */
        static volatile boolean answered;
        public void OnRequestAgeSignalsSuccess(int ageLower, int ageUpper, int verificationStatus) {
            answered = true;
            Example.print("AgeAssurance: OnRequestAgeSignalsSuccess " + ageLower + "-" + ageUpper + " status " + verificationStatus);
        }
        public void OnRequestAgeSignalsFailure(int errorCode, String errorMessage) {
            answered = true;
            Example.print("AgeAssurance: OnRequestAgeSignalsFailure " + errorCode + " " + errorMessage);
        }
    }
}
