/*
 * Bundles five unrelated tasks into one Runnable: run() picks a branch by classId and casts the
 * three captured objects to whatever that branch expects. Branch 0 runs an access check on a
 * worker thread and posts the outcome to the main thread. Branch 1 is the VPN read loop that feeds
 * packets to a Relay. Branch 2 decides whether the overlay updates its current game or switches
 * page, and the last two branches set visibility on the settings screen. Callers must pass f$0 to
 * f$2 in the order the chosen branch casts them, otherwise run() throws ClassCastException.
 */
package ru.galnevik.pnstools.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.galnevik.pnstools.lite.vpn.Relay;

public final /* synthetic */ class AccessManager$$ExternalSyntheticLambda0 implements Runnable {
    /**
     * Selects the branch in run(); AccessManager.refresh uses 0, and any id above 3 falls to the
     * default branch.
     */
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    /**
     * Arguments are stored without any check; a wrong type only fails later, when run() casts it.
     */
    public /* synthetic */ AccessManager$$ExternalSyntheticLambda0(Object first, Object second, Object third, int id) {
        this.classId = id;
        this.f$0 = first;
        this.f$1 = second;
        this.f$2 = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0: {
                Context app = (Context) this.f$0;
                String typedKey = (String) this.f$1;
                Runnable whenDone = (Runnable) this.f$2;
                // If check throws, the exception message becomes the note, so evaluate and the log
                // still get a reason.
                String note = null;
                try {
                    note = AccessManager.check(app, typedKey);
                } catch (Exception e) {
                    note = "Проверка не удалась: " + e.getMessage();
                } finally {
                    AccessManager.busy = false;
                    // A successful activation is shown to the user but not written to the
                    // diagnostic log.
                    if (note != null && !note.startsWith("Ключ активирован"))
                        Diag.log("доступ: " + note);
                    // evaluate runs on this worker thread and updates the static fields before the
                    // listener post below reads them.
                    AccessManager.evaluate(app, note);
                    AccessManager.MAIN.post(() -> {
                        Runnable l = AccessManager.listener;
                        if (l != null) l.run();
                    });
                    // Posted after the listener on the same main-looper Handler, so whenDone runs
                    // after the listener.
                    if (whenDone != null) AccessManager.MAIN.post(whenDone);
                }
                return;
            }
            case 1:
                CaptureVpnService vpn = (CaptureVpnService) this.f$0;
                ParcelFileDescriptor tun = (ParcelFileDescriptor) this.f$1;
                Relay relay = (Relay) this.f$2;
                // A single read fills at most 32767 bytes, and only the first read bytes are
                // passed to the relay.
                byte[] buf = new byte[32767];
                try (FileInputStream in = new FileInputStream(tun.getFileDescriptor())) {
                    // The loop also ends when the service installs a new tun descriptor, so a
                    // reader left over from an older descriptor exits on its own.
                    while (CaptureVpnService.running && vpn.tun == tun) {
                        int read = in.read(buf);
                        // A negative count means end of stream; a zero-length read is skipped
                        // without counting a packet.
                        if (read < 0) {
                            break;
                        } else if (read != 0) {
                            CaptureVpnService.tunPackets++;
                            // The connection count is sampled before this packet is handled.
                            CaptureVpnService.connections = relay.tcp.size();
                            try {
                                relay.onPacket(buf, read);
                            } catch (RuntimeException e) {
                                CaptureVpnService.status = "ошибка пакета: " + e;
                                Diag.log("VPN: " + CaptureVpnService.status);
                            }
                        }
                    }
                    return;
                } catch (IOException e) {
                    // An IOException after the service stopped or swapped the descriptor is
                    // expected and is not reported.
                    if (CaptureVpnService.running && vpn.tun == tun) {
                        CaptureVpnService.status = "чтение VPN остановлено: " + e.getMessage();
                        Diag.log("VPN: " + CaptureVpnService.status);
                        return;
                    }
                    return;
                }
            case 2:
                OverlayService overlay = (OverlayService) this.f$0;
                String game = (String) this.f$1;
                String state = (String) this.f$2;
                // "home" and games with no overlay page are ignored.
                if (!"home".equals(game) && OverlayService.page(game) != null) {
                    String current = overlay.game;
                    // For the game already on screen only the state is pushed; the page is not
                    // rebuilt.
                    if (game.equals(current)) {
                        overlay.pushState(state);
                        return;
                    }
                    if (!"vault".equals(game)) {
                        overlay.showGame(game);
                        return;
                    }
                    // Без кликов в первую минуту потока хранилище не показываем.
                    Matcher matcher = Pattern.compile("\"clicks\":(\\d+)").matcher(state);
                    if ((!matcher.find() || Long.parseLong(matcher.group(1)) <= 0) && System.currentTimeMillis() - Capture.flowStartMs < 60000L) {
                        return;
                    }
                    overlay.showGame(game);
                    return;
                }
                return;
            case 3:
                // The hint appears only when both check boxes are unchecked; otherwise it is
                // cleared and hidden.
                boolean bothOff = !((CheckBox) this.f$0).isChecked() && !((CheckBox) this.f$1).isChecked();
                TextView hint = (TextView) this.f$2;
                hint.setText(bothOff ? "Выключено и окно, и подсветка — подсказок видно не будет." : "");
                hint.setVisibility(bothOff ? View.VISIBLE : View.GONE);
                return;
            default:
                // The button is shown only when the capture setting equals the literal checked
                // here and Capture.installed reports false.
                SettingsActivity activity = (SettingsActivity) this.f$0;
                ((Button) this.f$1).setVisibility("pcapdroid".equals(Capture.capture((SharedPreferences) this.f$2)) && !Capture.installed(activity) ? View.VISIBLE : View.GONE);
                return;
        }
    }
}
