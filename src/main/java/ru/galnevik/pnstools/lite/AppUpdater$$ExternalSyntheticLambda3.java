/*
 * Runs one of several small, unrelated tasks, chosen by classId. Each task casts its two captured
 * objects, f$0 and f$1, to the types its case expects, so the caller must pass objects that fit
 * the chosen case or the cast throws ClassCastException. Case 0 runs on the update-install thread
 * started by AppUpdater.install: it downloads the release into the cache and then hands the apk to
 * AppUpdater.commit. The other cases clear a key field, run one of two actions depending on
 * access, rebuild the overlay's WebView, push marks to the board layer, highlight the chosen
 * autohide option and label the opacity setting.
 */
package ru.galnevik.pnstools.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import ru.galnevik.pnstools.lite.update.Updates$Release;
import ru.galnevik.pnstools.lite.update.Updates$UpdateException;
import ru.galnevik.pnstools.lite.vpn.Packets;

public final /* synthetic */ class AppUpdater$$ExternalSyntheticLambda3 implements Runnable {
    /**
     * Chooses which case of run executes and is fixed at construction.
     */
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ AppUpdater$$ExternalSyntheticLambda3(Object obj, Object obj2, int i) {
        this.classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                Updates$Release release = (Updates$Release) this.f$1;
                Context context = (Context) this.f$0;
                // Uses one fixed name in the cache directory, so every install attempt reuses the
                // same path.
                File file = new File(context.getCacheDir(), "update.apk");
                try {
                    // The user-agent carries the installed version name, or "?" when it can't be
                    // read. The callback bound to the release has an on method that turns byte
                    // counts into percent.
                    Packets.download(release, file, "PNS-Tools-Lite/" + AppUpdater.installedVersion(context), new AppUpdater$$ExternalSyntheticLambda5(release));
                    // State moves to INSTALLING before commit, because commit blocks while copying
                    // into the session and the final outcome arrives later through
                    // AppUpdater$Result.
                    AppUpdater.set(AppUpdater.INSTALLING, "устанавливаю — подтвердите в окне Android");
                    AppUpdater.commit(context, file);
                    return;
                } catch (Updates$UpdateException e) {
                    AppUpdater.set(AppUpdater.ERROR, e.getMessage());
                    return;
                } catch (Exception e) {
                    // Any other failure, including an IOException from commit, deletes the apk
                    // before reporting ERROR.
                    file.delete();
                    AppUpdater.set(AppUpdater.ERROR, "установка не началась: " + e.getMessage());
                    return;
                }
            case 1:
                AccessActivity activity = (AccessActivity) this.f$0;
                String key = (String) this.f$1;
                // Clears the input only while the key it was started for is still the active one
                // in AccessManager, so a stale run for an older key leaves the field untouched.
                if (AccessManager.keyActive && key.equals(AccessManager.key)) {
                    activity.keyField.setText("");
                    return;
                }
                return;
            case 2:
                Runnable allowedAction = (MainActivity$$ExternalSyntheticLambda0) this.f$0;
                Runnable deniedAction = (MainActivity$$ExternalSyntheticLambda0) this.f$1;
                (!AccessManager.allowed ? deniedAction : allowedAction).run();
                return;
            case 3:
                OverlayService$2 client = (OverlayService$2) this.f$0;
                WebView webView = (WebView) this.f$1;
                OverlayService overlayService = client.this$0;
                // Acts only if this WebView is still the overlay's current one and the service is
                // running, so a late call for a replaced view or a stopped service does nothing.
                if (webView == overlayService.web && OverlayService.running) {
                    boolean webAdded = overlayService.webAdded;
                    // Settings and bar are removed before the web view and added back after the
                    // new one, which keeps the original order in which the views were added.
                    if (overlayService.attached) {
                        overlayService.wm.removeView(overlayService.settings);
                        overlayService.wm.removeView(overlayService.bar);
                    }
                    if (webAdded) {
                        overlayService.wm.removeView(webView);
                        overlayService.webAdded = false;
                    }
                    // The old view is destroyed only after its window has been removed.
                    webView.destroy();
                    WebView freshView = overlayService.newWeb();
                    overlayService.web = freshView;
                    // These are reset because the fresh page has not loaded yet and has shown
                    // nothing.
                    overlayService.pageReady = false;
                    overlayService.shownState = null;
                    freshView.loadUrl(OverlayService.page(overlayService.game));
                    if (webAdded) {
                        overlayService.wm.addView(overlayService.web, overlayService.webLp);
                        overlayService.webAdded = true;
                    }
                    if (overlayService.attached) {
                        overlayService.wm.addView(overlayService.settings, overlayService.settingsLp);
                        overlayService.wm.addView(overlayService.bar, overlayService.barLp);
                    }
                    // The replacement is paused to match the old one when webRunning is false.
                    if (!overlayService.webRunning) {
                        overlayService.web.onPause();
                    }
                    overlayService.applyLayout();
                    return;
                }
                return;
            case 4:
                OverlayService$Bridge bridge = (OverlayService$Bridge) this.f$0;
                OverlayService owner = bridge.this$0;
                BoardLayer boardLayer = owner.layer;
                // Marks are skipped while there is no board layer or while the demo is shown, so
                // the demo's marks are not replaced.
                if (boardLayer != null && !owner.demoShown) {
                    boardLayer.setMarks(owner.game, (String) this.f$1);
                    return;
                }
                return;
            case 5:
                SharedPreferences sharedPreferences = (SharedPreferences) this.f$0;
                TextView[] views = (TextView[]) this.f$1;
                // A negative stored value is clamped to 0, and the key defaults to 5 when unset.
                int max = Math.max(0, sharedPreferences.getInt("board_autohide_s", 5));
                // Assumes a view for each AUTOHIDE_CHOICES entry. If the stored value matches no
                // choice, nothing is highlighted.
                for (int index = 0; index < BoardLayer.AUTOHIDE_CHOICES.length; index++) {
                    boolean selected = BoardLayer.AUTOHIDE_CHOICES[index] == max;
                    views[index].setBackgroundColor(selected ? Color.rgb(61, 89, 40) : Color.rgb(45, 50, 70));
                    views[index].setTextColor(selected ? Screen.GREEN : Color.WHITE);
                }
                return;
            default:
                SharedPreferences prefs = (SharedPreferences) this.f$0;
                TextView textView = (TextView) this.f$1;
                // Opacity is clamped to the range 30 to 100 and defaults to 90; for example, a
                // stored 20 is shown as 30.
                int opacity = Math.max(30, Math.min(100, prefs.getInt("opacity", 90)));
                // The 80 % note appears only when touch-through is on and opacity is above 80; for
                // example, 90 with touch_through adds the note, while 80 does not.
                boolean withinLimit = !(prefs.getBoolean("touch_through", false) && opacity > 80);
                textView.setText("Непрозрачность: " + opacity + " %"
                        + (withinLimit ? "" : " (с касаниями сквозь окно — не больше 80 %)"));
                return;
        }
    }
}
