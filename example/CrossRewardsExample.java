/*
 * Runs both sides of cross rewards inside one app. The provider is registered under the SNIPER3D
 * game authority, RewardSenderWrapper plays the advertised game and RewardCollector plays the
 * advertiser that opens it, with the same package on both ends. Shared key-values,
 * MonitoringWrapper and WildlifeBackupManager follow. Monitoring output is read back from
 * ShadowLog's Monitoring tag, and the backup's asynchronous reads are awaited with CountDownLatch.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.eldatec.libs.crossrewards.advertised.CrossRewardFactory;
import com.eldatec.libs.crossrewards.advertised_unity.RewardSenderWrapper;
import com.eldatec.libs.crossrewards.advertiser.RewardCollector;
import com.eldatec.libs.monitoring.unity.MonitoringWrapper;
import com.eldatec.libs.shareddata.contract.GameAuthorityTable;
import com.melvanex.WildlifeBackupManager;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubprovider.SharedDataProvider;

/** Cross rewards (both sides in this one app), shared key-values, monitoring and backup, as Unity's C# calls them. */
class CrossRewardsExample {
    static void run() throws Exception {
        Activity activity = UnityPlayer.currentActivity;
        String pkg = activity.getPackageName();
        // Registers SharedDataProvider under that authority so that content resolver calls made by
        // the libraries below reach it.
        Robolectric.setupContentProvider(SharedDataProvider.class, GameAuthorityTable.GetGameAuthority(GameAuthorityTable.Game.SNIPER3D));

        RewardSenderWrapper.init(activity, "tanks", "sniper", pkg);
        new CrossRewardFactory(activity).create(() -> Example.print("listener: reward requested"));
        RewardCollector advertiser = new RewardCollector(activity);
        advertiser.setAppId("sniper");
        // Opening its own package makes the launch land in this app; the started activity's intent
        // is then read from the shadow.
        advertiser.openAdvertisedApp(pkg, "tanks");
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // next launch.
        Example.print("advertiser opened " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        Example.print("checkHasReward: " + RewardSenderWrapper.checkHasReward());
        RewardSenderWrapper.collectReward();
        shadowOf(Looper.getMainLooper()).idle();
        Example.print("after collectReward: checkHasReward " + RewardSenderWrapper.checkHasReward() + ", advertiser collect(): " + advertiser.collect());
        // For a package that is not installed, the print reads the launched intent's data rather
        // than its component.
        advertiser.openAdvertisedApp("com.example.notinstalled", "other");
        Example.print("advertiser opened " + shadowOf(activity).getNextStartedActivity().getData());

        // Writes, overwrites, then clears one key, reading it after each step; getValue's return
        // value is not used here.
        RewardSenderWrapper.saveValue("coins", "120");
        RewardSenderWrapper.getValue("coins");
        RewardSenderWrapper.saveValue("coins", "150");
        RewardSenderWrapper.getValue("coins");
        RewardSenderWrapper.clearValue("coins");
        RewardSenderWrapper.getValue("coins");

        MonitoringWrapper.Init();
        MonitoringWrapper.send("app_start");
        MonitoringWrapper.send("battle_end", Collections.singletonMap("result", "win"));
        MonitoringWrapper.SetEnable(false);
        // Sent while monitoring is disabled.
        MonitoringWrapper.send("not_sent");
        Example.print("monitoring IsEnable: " + MonitoringWrapper.IsEnable());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Monitoring")) {
            Example.print("monitoring event: " + item.msg);
        }

        WildlifeBackupManager backup = WildlifeBackupManager.getInstance();
        backup.set("level", "12");
        backup.setAll(new String[] {"tank", "coins"}, new String[] {"t34", "900"});
        backup.delete(new String[] {"coins"});
        // One count per callback below. await returns false after ten seconds without throwing, so
        // a missing callback only shortens the output.
        CountDownLatch read = new CountDownLatch(2);
        backup.get("level", value -> { Example.print("backup get(level): " + value); read.countDown(); });
        backup.getAll(new String[] {"level", "tank", "coins"}, values -> { Example.print("backup getAll: " + Arrays.toString(values)); read.countDown(); });
        read.await(10, TimeUnit.SECONDS);
        backup.clear();
        CountDownLatch cleared = new CountDownLatch(1);
        backup.get("level", value -> { Example.print("backup get(level) after clear: " + value); cleared.countDown(); });
        cleared.await(10, TimeUnit.SECONDS);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WildlifeBackupManager")) {
            // Only log entries carrying a throwable are printed, each with the exception's
            // message.
            if (item.throwable != null) {
                Example.print("backup: " + item.msg + ": " + item.throwable.getMessage());
            }
        }
    }
}
