/*
 * Builds the access screen: a status card, a key field with an activate button, a buy or extend
 * button and fixed help text. The status card is drawn by render from static AccessManager fields
 * (busy, allowed, soon, message, key). onResume registers render as AccessManager's listener and
 * asks for a fresh evaluation, and onPause clears that listener again. Entered keys are normalized
 * by Access.normalize before they are passed to AccessManager.refresh.
 */
package ru.galnevik.pnstools.lite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.galnevik.pnstools.lite.access.Access;

/** Экран «Доступ»: статус лицензии, поле для ключа, покупка/продление. */
public final class AccessActivity extends Screen {

    /**
     * These views are assigned only in onCreate, and render dereferences all of them, so render
     * may run only after onCreate has built the layout.
     */
    public TextView status;
    public LinearLayout statusCard;
    public EditText keyField;
    public Button activate;
    public Button buy;
    public Button recheck;

    @Override public final void onCreate(Bundle s) {
        super.onCreate(s);
        page("Доступ");

        statusCard = card(null);
        status = text("", 15, 0xffffffff, false);
        status.setPadding(0, 0, 0, 0);
        statusCard.addView(status);
        col.addView(statusCard);
        // A null key and a null callback ask AccessManager to re-check the current state; the
        // result reaches this screen only through the listener set in onResume.
        recheck = button("Проверить сейчас", () -> AccessManager.refresh(this, null, null));
        col.addView(recheck);

        section("Ключ доступа");
        para("Ключ приходит на почту сразу после оплаты — 20 букв и цифр вида "
                + "XXXXX-XXXXX-XXXXX-XXXXX. Вставьте его сюда и нажмите "
                + "«Активировать» (нужен интернет).");
        keyField = new EditText(this);
        keyField.setHint("XXXXX-XXXXX-XXXXX-XXXXX");
        keyField.setHintTextColor(0xff888888);
        keyField.setTextColor(0xffffffff);
        keyField.setSingleLine(true);
        keyField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        col.addView(keyField);
        activate = button("Активировать ключ", () -> {
            String raw = keyField.getText().toString();
            // A null result means the input is not a valid key. The error text written below stays
            // only until the next render call replaces it with AccessManager.message.
            String key = Access.normalize(raw);
            if (key == null) {
                status.setText("Ключ — 20 букв и цифр вида "
                        + "XXXXX-XXXXX-XXXXX-XXXXX (из письма после оплаты).");
                status.setTextColor(RED);
                return;
            }
            // The key is shown back in its normalized form and cleared only once it is the active
            // key, so a rejected key stays editable.
            keyField.setText(key);
            // The normalized key and this activity go to the refresh callback, so the callback can
            // decide about the field once the check is done.
            AccessManager.refresh(this, key, new AppUpdater$$ExternalSyntheticLambda3(this, key, 1));
        });
        col.addView(activate);

        section("Купить или продлить");
        // The button label is not set here; render fills it in from AccessManager.key.
        buy = button("", () -> open(AccessManager.buyUrl(), AccessManager.buyUrl()));
        col.addView(buy);
        para("Оплата — на сайте через ЮKassa (карта, СБП, SberPay, "
                + "ЮMoney, T-Pay). Если ключ уже есть, откроется его "
                + "продление: срок прибавится к текущему, вводить ничего "
                + "не придётся — новый срок подтянется сам.");

        section("Как это работает");
        para("• Первые 7 дней — бесплатно, отсчёт идёт с первого запуска на "
                + "этом телефоне.\n"
                + "• Ключ действует 30 дней с момента покупки и работает "
                + "на одном телефоне. Сменили телефон или сбросили его — "
                + "напишите в поддержку, привязку перенесём.\n"
                + "• Ключ для PNS Tools на компьютере сюда не подходит — "
                + "для Android нужен свой.\n"
                + "• Без интернета подсказки работают до конца уже "
                + "подтверждённого срока.");

        View support = text("Поддержка: help@support.example", 14,
                0xff7db4ff, false);
        support.setOnClickListener(v -> {
            Intent e = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:help@support.example"));
            // startActivity throws when no app handles mailto links; the exception is dropped, so
            // the tap then does nothing.
            try { startActivity(e); } catch (Exception ignored) { }
        });
        col.addView(support);
    }

    @Override public final void onResume() {
        super.onResume();
        // The listener is a static field, so it is set here and cleared in onPause to keep
        // AccessManager from redrawing a screen that is not in front.
        AccessManager.listener = () -> render();
        AccessManager.evaluate(this, null);
        // Rendering right away shows the state already known, without waiting for the evaluation
        // to notify.
        render();
    }

    @Override public final void onPause() {
        super.onPause();
        AccessManager.listener = null;
    }

    public final void render() {
        boolean busy = AccessManager.busy;
        status.setText(busy ? "Проверяю доступ…" : AccessManager.message);
        // Busy takes precedence over everything, then denial. For example, allowed with soon set
        // gives YELLOW, and not allowed gives RED whatever soon holds.
        int c = busy ? 0xffcccccc
                : !AccessManager.allowed ? RED
                : AccessManager.soon ? YELLOW : GREEN;
        status.setTextColor(c);
        // While busy the border width argument is 0, so the card loses its colored border until
        // the check finishes.
        cardBorder(statusCard, busy ? 0 : c);
        activate.setEnabled(!busy);
        recheck.setEnabled(!busy);
        // The re-check button is hidden whenever AccessManager.enforced reports false for this
        // context.
        recheck.setVisibility(AccessManager.enforced(this)
                ? View.VISIBLE : View.GONE);
        buy.setText(AccessManager.key != null
                ? "Продлить ключ " + AccessManager.key : "Купить ключ доступа");
    }
}
