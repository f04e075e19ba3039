/*
 * Builds the in-app help screen once, inside onCreate, as a column of section headings, paragraphs
 * and action buttons. The headings and text come from the section and para helpers inherited from
 * Screen; buttons are appended to col between those calls, so the on-screen order depends on call
 * order. A single Diag.xiaomi check chooses between two versions of the phone-setup guidance. The
 * buttons open other activities, system settings screens, outside links, or Diag actions such as
 * sending a report.
 */
package ru.galnevik.pnstools.lite;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

/** In-app instructions. */
public final class HelpActivity extends Screen {

    /**
     * super.onCreate must run before anything else: Android requires it, and throws if an
     * Activity's onCreate skips it.
     */
    @Override public final void onCreate(Bundle st) {
        super.onCreate(st);
        // All help text is Russian string literals written directly in code rather than loaded
        // from string resources, so changing or translating it means editing this method.
        page("Справка");

        // Each topic follows the same pattern: a section heading, then one para holding several
        // numbered or bulleted lines joined with "\n" inside a single string.
        section("Как начать");
        para("1. На главном экране нажмите «Разрешить окно поверх других приложений» и включите "
                + "разрешение для PNS Tools Lite (кнопка видна, только пока разрешения нет).\n"
                + "2. Нажмите «Запустить подсказки и игру». В первый раз Android спросит разрешение "
                + "на VPN — согласитесь: так приложение видит данные игры (подробнее — ниже, «Захват»). "
                + "Захват запустится, и сразу откроется игра.\n"
                + "3. Откройте любую мини-игру — окно с подсказкой само переключится на неё.\n"
                + "Важно: игру лучше открывать уже после запуска подсказок. Если она была открыта "
                + "раньше, её соединение с сервером идёт мимо захвата — через полминуты приложение "
                + "напишет «Нет данных игры»: закройте игру совсем (смахните из «Недавних») и "
                + "откройте снова.\n"
                + "Остановить — той же кнопкой на главном экране или «Остановить» в уведомлении.");

        section("Уведомление");
        para("Пока подсказки работают, в шторке висит уведомление PNS Tools Lite с кнопками "
                + "«Перезапуск» (захвата), «Скрыть» / «Показать» (окно) и «Остановить» (и окно, "
                + "и захват). Если кнопок не видно — потяните уведомление вниз, чтобы развернуть "
                + "его. Там же появится подсказка, если данных игры нет.");

        section("Окно поверх игры");
        para("• Таскайте окно за заголовок.\n"
                + "• Кнопка «—» сворачивает окно в заголовок, «▢» — разворачивает.\n"
                + "• «⚙» — ширина, прозрачность и вид прямо поверх игры (то же — в «Настройках»).\n"
                + "• «✕» — скрыть окно: подсказки продолжают работать, вернуть — «Показать» в "
                + "уведомлении или кнопкой «Запустить подсказки».\n"
                + "• Пока мини-игра не открыта, в окне — панель PNS Tools с состоянием и кнопкой "
                + "«Перезапустить захват».\n"
                + "• «Касания сквозь окно» (в настройках) — можно нажимать игру прямо под окном.");

        section("Подсказка прямо на поле игры");
        para("Ход подсвечивается прямо в игре: зелёная рамка — что взять или куда нажать, жёлтая — "
                + "куда поставить, стрелка — куда сдвинуть, цифры — порядок. Касания проходят в игру, "
                + "окно с подсказкой можно свернуть или скрыть — подсветка останется.\n"
                + "Если рамки не совпадают с полем (другой экран телефона), откройте мини-игру, в окне "
                + "нажмите ⚙ → «⤢ Подогнать»: один палец сдвигает рамки, два — меняют размер, «Готово» "
                + "запоминает для этой мини-игры. Выключить подсветку — там же («Подсказка на поле») или "
                + "в «Настройках». Там же можно убрать окно решателя совсем и оставить только подсветку "
                + "на поле (вызвать окно на время — «Показать» в уведомлении).\n"
                + "Быстро выключить или включить подсветку — кнопка ▦ в заголовке окна (салатовая — "
                + "включена, серая — выключена).\n"
                + "Подсветка может прятаться сама через несколько секунд — «Настройки» → «Прятать "
                + "подсветку через»; новый ход показывает её снова.\n"
                + "Если игра молчит дольше 2 минут (свернули её, вышли из мини-игры), подсветка прячется.");

        section("Мини-игры");
        para("Мастер Самоцветов, Мастер Тетромино, Укладчик Блоков, Мастер Подбора, Мастер Пасьянса, "
                + "Главный Коллекционер, Сортировка Реагентов, Хранилище замка — подсказка следующего "
                + "хода; «Тест Фокс» — правильный ответ на текущий вопрос.");

        section("Захват: встроенный VPN");
        para("Чтобы видеть ходы, приложение читает данные, которые игра получает от своего сервера. "
                + "Для этого Android включает локальный VPN только для Puzzles & Survival: остальные "
                + "приложения идут в интернет как обычно, root не нужен, трафик игры никуда, кроме "
                + "сервера игры, не отправляется. В строке состояния при этом виден значок ключа — это "
                + "и есть этот VPN.\n"
                + "Если у вас уже включён другой VPN, Android отключит его на время подсказок.");

        section("Захват: PCAPdroid");
        // The address, port and capture format here are plain text the user types into the other
        // app; nothing in this method checks them.
        para("Если встроенный VPN не подходит, выберите PCAPdroid в «Настройках» → «Захват» и "
                + "установите его из Google Play. Если PCAPdroid не запускается кнопкой, настройте "
                + "его вручную: «Настройки» → «Режим дампа» — UDP exporter, IP 127.0.0.1, порт 5123, "
                + "формат PCAP (не PCAPNG); «Фильтр приложений» — Puzzles & Survival; затем «Готово» "
                + "(старт захвата) и запустите игру. Окно с подсказками запускается кнопкой «Запустить "
                + "подсказки» (запрос к PCAPdroid можно отклонить).");

        section("Доступ");
        // The 7-day and 30-day terms are fixed text, so they must be edited here whenever the
        // access terms shown elsewhere change.
        para("Первые 7 дней — бесплатно. Дальше нужен ключ доступа: 30 дней на одном телефоне. "
                + "Сколько осталось — на главном экране сверху; нажмите туда, чтобы ввести "
                + "ключ, купить или продлить его.");
        // An explicit Intent built with this activity as Context opens AccessActivity on top of
        // the help screen, which stays on the back stack.
        col.addView(button("Открыть «Доступ»",
                v -> startActivity(new Intent(this, AccessActivity.class))));

        section("Если подсказок нет");
        para("• Окно пишет «ждём игру» — откройте мини-игру заново: данные приходят, когда игра "
                + "загружает поле.\n"
                + "• «Нет данных игры» — игра была открыта до запуска подсказок: закройте её совсем "
                + "(смахните из «Недавних») и откройте снова (кнопкой «Открыть игру» на главном "
                + "экране). Перезапуск захвата здесь не поможет — нужно новое соединение игры.\n"
                + "• «Мастер Тетромино»: поле приходит только при входе в уровень — входите в уровень, "
                + "когда подсказки уже запущены.\n"
                + "• Подсказки остановились сами — закончился пробный период или срок ключа (см. «Доступ»).\n"
                + "• Окно или подсветка пропадают сами, пока вы в игре, — телефон закрывает приложение "
                + "в фоне: см. раздел о настройке телефона ниже (на Xiaomi / Redmi / POCO это бывает "
                + "чаще всего).\n"
                + "• Главный экран → «Подробности» — счётчики приёма. Не помогло — «Отправить отчёт» "
                + "ниже: в письме будет всё, что нужно для разбора.");

        section("Данные и конфиденциальность");
        // The 6-hour update interval is written into the text and is not read from any setting.
        para("Приложение ничего не меняет в игре и ничего не отправляет на сервер игры. Для "
                + "статистики установок и проверки доступа оно сообщает серверу PNS Tools "
                + "обезличенный номер устройства, версию приложения, модель телефона и версию "
                + "Android — без данных игры и аккаунта. Обновления проверяются раз в 6 часов "
                + "(Настройки → Обновления).");

        // Only one branch runs, so the user sees either the four-step vendor setup with its own
        // buttons, or the shorter generic battery advice, never both.
        if (Diag.xiaomi(this)) {
            // Diag.shell() is called again for every heading and paragraph that names the system
            // shell, rather than stored once; each string is built when this line runs.
            section("Настройка для Xiaomi / " + Diag.shell());
            para(Diag.shell() + " старается экономить батарею и закрывает фоновые приложения — "
                    + "вместе с ними могут пропадать окно и подсветка, а захват останавливаться. "
                    + "Настройте один раз:");
            para("1. Автозапуск — включите для PNS Tools Lite.");
            // The autostart, battery and pop-up buttons pass this activity to Diag helpers, which
            // do the actual navigation.
            col.addView(button("Открыть «Автозапуск»",
                    v -> Diag.openAutostart(this)));
            para("2. Батарея — «Нет ограничений» («Контроль активности» приложения).");
            col.addView(button("Открыть настройки батареи",
                    v -> Diag.battery(this)));
            para("3. Другие разрешения — разрешите «Всплывающие окна» и "
                    + "«Отображать всплывающие окна, когда запущено в фоновом режиме». Без них "
                    + Diag.shell() + " может не показывать окно поверх игры.");
            col.addView(button("Открыть «Другие разрешения»",
                    v -> Diag.popups(this)));
            para("4. Закрепите приложение в «Недавних»: откройте список недавних приложений, "
                    + "удерживайте карточку PNS Tools Lite (или потяните её вниз) и нажмите замок — "
                    + "«Очистить всё» её больше не закроет.");
            para("Кнопки в уведомлении: " + Diag.shell() + " показывает уведомления свёрнутыми — "
                    + "потяните уведомление PNS Tools Lite вниз, и появятся «Перезапуск», «Скрыть» "
                    + "и «Остановить». Чтобы уведомления разворачивались охотнее: Настройки → "
                    + "Уведомления и строка состояния → Стиль уведомлений → «Android». И проверьте, "
                    + "что уведомления приложения не отнесены к «Неважным»:");
            // ACTION_APP_NOTIFICATION_SETTINGS needs EXTRA_APP_PACKAGE to open this app's own
            // notification page; getPackageName() supplies this app's package name.
            col.addView(button("Открыть уведомления приложения",
                    v -> startActivity(new Intent(
                            Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()))));
        } else {
            section("Если телефон закрывает подсказки");
            para("Некоторые телефоны в режиме экономии закрывают фоновые приложения — тогда "
                    + "пропадают окно и подсветка, а захват останавливается. Разрешите PNS Tools "
                    + "Lite работать без ограничений батареи и не закрывайте его из списка "
                    + "недавних приложений.");
            // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS opens the system list of all apps rather
            // than a page for one app, so no package extra is passed and the user has to find this
            // app in the list.
            col.addView(button("Открыть оптимизацию батареи",
                    v -> startActivity(new Intent(
                            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))));
            para("Кнопки уведомления («Перезапуск», «Скрыть», «Остановить») видны, когда "
                    + "уведомление развёрнуто — потяните его вниз. Если уведомления нет совсем "
                    + "— проверьте, что уведомления приложения включены:");
            // This notification-settings button repeats the one in the other branch, so users on
            // either path end up with the same way to turn notifications on.
            col.addView(button("Открыть уведомления приложения",
                    v -> startActivity(new Intent(
                            Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()))));
        }

        section("Отчёт о проблеме");
        para("Подсказок нет или что-то работает не так — отправьте отчёт: письмо в поддержку с "
                + "версией приложения, моделью телефона, состоянием захвата, счётчиками приёма и "
                + "последними ошибками. Данных игры и аккаунта в нём нет; текст письма виден до "
                + "отправки — допишите, в какой мини-игре и что случилось.");
        // The report itself is built and sent by Diag.report; this screen only supplies the
        // Context.
        col.addView(button("✉  Отправить отчёт",
                v -> Diag.report(this)));

        section("Связь");
        // The support address is a plain text view, not a button; Color.rgb(125, 180, 255) packs
        // to 0xFF7DB4FF, a light blue that marks it as tappable.
        View mail = text("support@mail.example", 15, Color.rgb(125, 180, 255), false);
        // Tapping passes the same address string to copy instead of starting a mail app, so the
        // literal here must match the one shown on the line above.
        mail.setOnClickListener(unused -> copy("support@mail.example"));
        col.addView(mail);
        para("Новости о релизах — в группе Telegram и в канале MAX; вопросы и помощь — в группе "
                + "Telegram.");
        // Both link buttons go into one array and are passed to row, so they share a horizontal
        // line; each opens its address through UiUtil.open with this activity as Context.
        Button[] buttons = {button("Группа в Telegram",
                v -> UiUtil.open(this, "https://group.example/telegram")),
                button("Канал в MAX",
                        v -> UiUtil.open(this, "https://channel.example/max"))};
        col.addView(row(buttons));
        // The site button is added directly to col, so it gets a line of its own below the row.
        col.addView(button("Сайт PNS Tools",
                v -> UiUtil.open(this, "https://site.example/")));

        // The footer adds the installed version string from AppUpdater at the moment the screen is
        // built; reopening the screen rebuilds it.
        col.addView(text("PNS Tools Lite " + AppUpdater.installedVersion(this)
                + " — независимый проект, не связан с разработчиками и издателем игры.",
                12, MUTED, false));
        // Replays onboarding from the help screen without clearing any stored state in this
        // method.
        col.addView(button("Пройти первый запуск ещё раз",
                v -> {
                    startActivity(new Intent(this, OnboardingActivity.class));
                    // finish() removes the help screen right after onboarding starts, so pressing
                    // Back from onboarding does not return here.
                    finish();
                }));
    }
}
