package ru.galnevik.pnstools.lite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/** Первый запуск: что сделать, чтобы подсказки заработали. */
public final class OnboardingActivity extends Screen {
    @Override public final void onCreate(Bundle s) {
        super.onCreate(s);
        page("Добро пожаловать");
        para("PNS Tools Lite подсказывает следующий ход в мини-играх Puzzles & Survival прямо поверх игры.");
        section("Три шага");
        para("1. Разрешите окно поверх других приложений — кнопка ниже.\n"
                + "2. На главном экране нажмите «Запустить подсказки и игру» и согласитесь на VPN: так "
                + "приложение видит данные игры.\n"
                + "3. Откройте мини-игру — окно с подсказкой переключится на неё само.\n"
                + "Первые 7 дней — бесплатно.");
        col.addView(button("Разрешить окно поверх других приложений", () -> startActivity(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())))));
        col.addView(button("Готово — на главный экран", () -> {
            getSharedPreferences("overlay", MODE_PRIVATE).edit().putBoolean("onboarded", true).apply();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }));
    }
}
