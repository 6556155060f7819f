/*
 * Builds the login screen and keeps its submit button in step with the form state. The password
 * field shares its text with a hidden plain-text field, and the "Показать" button swaps which of
 * the two is shown. Four inputs decide whether the button works: busy, updateBlocked,
 * blockedSeconds and, on unofficial sites, the consent checkbox. updateSubmit recomputes the
 * button from them each time one changes. Banners from the host can mark the fields invalid, clear
 * the password and start a one-second countdown Timeline that locks submission.
 */
package ru.dramevia.launcher.ui;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import ru.dramevia.launcher.app.LoginMessages;
import ru.dramevia.launcher.app.UnofficialNotice;

/**
 * The login screen: logo on the left, sign-in card on the right with
 * user/password fields, an optional consent checkbox, the submit button
 * and the register / forgot-password links.
 */
final class LoginView {

    /** Entry-screen actions wired by the host controller. */
    interface Handler {
        /** Primary action: validate + enter the launcher. */
        void login(String user, char[] password, boolean rememberMe);

        /** Open the registration page in the default browser. */
        void openRegister();

        /** Open the password-recovery page in the default browser. */
        void openForgotPassword();
    }

    private final HBox root = new HBox();

    private final TextField user = new TextField();
    private final PasswordField password = new PasswordField();
    /**
     * Plain-text twin of the password field; its text is bound both ways to the password field, so
     * anything typed in either field shows up in the other.
     */
    private final TextField passwordPlain = new TextField();
    private final CheckBox remember = new CheckBox("Запомнить меня");
    private final Button submit = Ui.button("Войти", "btn-block");
    private final VBox bannerSlot = new VBox();

    private final Handler handler;
    private final Button show = new Button("Показать");
    private final CheckBox consent = new CheckBox();
    /**
     * Fixed at construction. It decides whether the consent box is added to the card and whether
     * an unchecked box blocks submission.
     */
    private final boolean needConsent;

    /**
     * busy and updateBlocked each disable the input fields; updateSubmit combines them with the
     * countdown to decide the button's state.
     */
    private boolean busy, updateBlocked;
    /**
     * Seconds left before submission is allowed again; the countdown Timeline lowers it and
     * updateSubmit shows it on the button.
     */
    private int blockedSeconds;
    private Timeline countdown;

    LoginView(Handler handler, BooleanProperty compact, UnofficialNotice notice) {
        this.handler = handler;
        // A null notice counts as an official site, so no consent is asked for and no links note
        // is added.
        this.needConsent = notice != null && notice.unofficialSite();

        // ---- logo (left half) ------------------------------------------------
        ImageView logo = new ImageView(Theme.logo());
        logo.setPreserveRatio(true);
        logo.setSmooth(true);
        // The logo width follows the compact flag: 240 px when compact, 340 px otherwise. The
        // height follows from the preserved ratio.
        logo.fitWidthProperty().bind(compact.map(c -> c ? 240.0 : 340.0));
        logo.setMouseTransparent(true);
        StackPane art = new StackPane(logo);
        art.setAlignment(Pos.CENTER);
        HBox.setHgrow(art, Priority.ALWAYS);

        // ---- fields ------------------------------------------------------
        user.setPromptText("Например, Steve_01");
        user.getStyleClass().add("input");
        password.getStyleClass().add("input");
        passwordPlain.getStyleClass().add("input");
        // The plain-text field mirrors the password so "Показать" can swap
        // the two in place.
        passwordPlain.textProperty().bindBidirectional(password.textProperty());
        // Hidden and unmanaged, so it takes no layout space until the password is revealed.
        passwordPlain.setVisible(false);
        passwordPlain.setManaged(false);
        password.getStyleClass().add("input-end");
        passwordPlain.getStyleClass().add("input-end");
        remember.setSelected(true);

        // "Показать" inside the field, right-aligned
        show.getStyleClass().add("btn-text");
        show.setOnAction(e -> {
            // Toggles to the state opposite to what is visible now, then focuses whichever field
            // is visible after the swap.
            setRevealed(!passwordPlain.isVisible());
            (passwordPlain.isVisible() ? passwordPlain : password).requestFocus();
        });
        show.setStyle("-fx-min-height: 32; -fx-pref-height: 32; -fx-padding: 0 8 0 8;");
        // Both fields sit in the same cell, with the button drawn over their right edge.
        StackPane pwBox = new StackPane(password, passwordPlain, show);
        StackPane.setAlignment(show, Pos.CENTER_RIGHT);
        StackPane.setMargin(show, new Insets(0, 4, 0, 0));

        Node userField = field("Ник или почта", user);
        Node pwField   = field("Пароль", pwBox);
        VBox rememberBox = new VBox(2, remember,
                Ui.label("Сохраняется ключ входа, пароль - никогда.", "field-hint"));
        // offset the hint under the checkbox mark
        ((Label) rememberBox.getChildren().get(1)).setPadding(new Insets(0, 0, 0, 32));

        // ---- links row ------------------------------------------------------
        Button register = Ui.link("Регистрация");
        // both links open the browser - say so in the name a screen
        // reader speaks
        register.setAccessibleText("Регистрация (откроется в браузере)");
        register.setOnAction(e -> handler.openRegister());

        Button forgot = Ui.link("Забыли пароль?");
        forgot.setAccessibleText("Забыли пароль? (откроется в браузере)");
        forgot.setOnAction(e -> handler.openForgotPassword());
        HBox links = new HBox(16, register, forgot);
        VBox linksBox = new VBox(2, links);
        // On unofficial sites, add the notice about where the links lead.
        if (needConsent) {
            linksBox.getChildren().add(Ui.wrap(notice.linksNote(), "field-hint", "mono"));
        }

        // ---- consent (unofficial sites only) ---------------------------------
        consent.setText(needConsent ? notice.consentText() : "");
        consent.setWrapText(true);
        consent.setPrefWidth(340);
        // let the wrapped text take its full height instead of being clipped
        consent.setMinHeight(Region.USE_PREF_SIZE);
        // Copied once, so the spoken name matches the consent text set just above.
        consent.setAccessibleText(consent.getText());
        // Ticking or unticking consent re-evaluates whether the submit button is enabled.
        consent.selectedProperty().addListener((obs, ov, sel) -> updateSubmit());

        // ---- submit -----------------------------------------------------------
        submit.setDefaultButton(true);
        submit.setOnAction(e -> submit());
        // Enter in the user field only moves focus on; Enter in either password field submits.
        user.setOnAction(e -> password.requestFocus());
        password.setOnAction(e -> submit());
        passwordPlain.setOnAction(e -> submit());

        // ---- the card -----------------------------------------------------------
        VBox form = new VBox(10, Ui.label("Вход", "h1"), bannerSlot,
                userField, pwField, rememberBox);
        // The consent box goes between the remember box and the submit button, and only on
        // unofficial sites.
        if (needConsent) form.getChildren().add(consent);
        form.getChildren().addAll(submit, linksBox);
        form.getStyleClass().add("panel");
        form.setMinWidth(380);
        form.setPrefWidth(400);
        form.setMaxWidth(400);
        form.setFillWidth(true);
        form.setPadding(new Insets(12, 24, 12, 24));

        StackPane formHolder = new StackPane(form);
        formHolder.setAlignment(Pos.CENTER);
        // keep a small gap from the window's right and bottom edges
        formHolder.setPadding(new Insets(0, 32, 16, 0));

        root.getChildren().addAll(art, formHolder);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(0, 0, 0, 32));

        // Sets the initial button state; with consent required, the button starts disabled until
        // the box is ticked.
        updateSubmit();
    }

    private static Node field(String label, Node input) {
        return new VBox(6, Ui.label(label, "field-label"), input);
    }

    Node node() { return root; }

    private void setRevealed(boolean plain) {
        passwordPlain.setVisible(plain);
        passwordPlain.setManaged(plain);
        password.setVisible(!plain);
        password.setManaged(!plain);
        show.setText(plain ? "Скрыть" : "Показать");
    }

    // ---- behaviour -----------------------------------------------------

    private void submit() {
        // Repeats the checks from updateSubmit, because Enter in a password field calls submit()
        // directly and does not go through the disabled button.
        if (busy || updateBlocked || blockedSeconds > 0) return;
        if (needConsent && !consent.isSelected()) return;

        // The name is stripped but the password is not; for example, "  Steve_01 " is sent as
        // "Steve_01".
        String u = user.getText() == null ? "" : user.getText().strip();
        // The error banner has blockSeconds 0, so it starts no countdown. Focus goes to the user
        // field if the name is empty, otherwise to the password.
        if (u.isEmpty() || password.getText().isEmpty()) {
            showBanner(new LoginMessages.Banner(LoginMessages.Level.ERROR,
                    "Введите ник и пароль", "Оба поля обязательны.", false, 0));
            (u.isEmpty() ? user : password).requestFocus();
            return;
        }
        // The text is copied into a char array before clearing. Because of the binding, the clear
        // also empties the plain-text field.
        char[] typed = password.getText().toCharArray();
        password.clear();                      // the field stays secret
        handler.login(u, typed, remember.isSelected());
    }

    // ---- state ----------------------------------------------------------

    void setUser(String name) { user.setText(name == null ? "" : name); }

    void setRemember(boolean remember) { this.remember.setSelected(remember); }

    /**
     * The bidirectional binding means this empties the plain-text twin as well.
     */
    void clearPassword() { password.clear(); }      // secrets never linger

    void focusUser() { user.requestFocus(); }

    /**
     * Focuses whichever password field is visible at the moment.
     */
    void focusPassword() { (passwordPlain.isVisible() ? passwordPlain : password).requestFocus(); }

    /** Remove the banner and the invalid markers; typed input stays. */
    void clearBanner() {
        // Clearing before each showBanner means the slot holds at most one alert.
        bannerSlot.getChildren().clear();
        user.getStyleClass().remove("invalid");
        password.getStyleClass().remove("invalid");
        passwordPlain.getStyleClass().remove("invalid");
    }

    void showBanner(LoginMessages.Banner b) {
        clearBanner();
        // Maps each of the three levels to the style kind passed to Ui.alert.
        String kind = switch (b.level()) {
            case ERROR -> "error";
            case WARN -> "warn";
            case INFO -> "info";
        };
        bannerSlot.getChildren().add(Ui.alert(kind, b.title(), b.text()));

        // The clearPassword flag both marks all three fields invalid and empties the password; the
        // user name is kept.
        if (b.clearPassword()) {                 // mark fields invalid, keep user
            password.getStyleClass().add("invalid");
            passwordPlain.getStyleClass().add("invalid");
            user.getStyleClass().add("invalid");
            clearPassword();
        }
        if (b.blockSeconds() > 0) blockFor(b.blockSeconds());
    }

    private void blockFor(int seconds) {
        blockedSeconds = seconds;
        // Stops any running countdown first, so a new block replaces the old one and the two never
        // lower the count together.
        if (countdown != null) countdown.stop();
        updateSubmit();
        // With seconds = 3, the button shows "Подождите 3 с", then 2 and 1 on the first two ticks.
        // The third tick reaches 0, and onFinished resets the count and restores "Войти".
        countdown = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            blockedSeconds--;
            updateSubmit();
        }));
        countdown.setCycleCount(seconds);
        countdown.setOnFinished(e -> { blockedSeconds = 0; updateSubmit(); });
        countdown.play();
    }

    void setBusy(boolean busy) {
        this.busy = busy;
        // Going busy hides the password again, so the plain text is not left on screen during
        // login.
        if (busy) setRevealed(false);               // re-hide on submit
        // The fields stay disabled while either flag is set; clearing one flag does not re-enable
        // them if the other is still on.
        user.setDisable(busy || updateBlocked);
        password.setDisable(busy || updateBlocked);
        passwordPlain.setDisable(busy || updateBlocked);
        updateSubmit();
    }

    /** While set, the fields and the submit button are disabled. */
    void setUpdateBlocked(boolean blocked) {
        this.updateBlocked = blocked;
        // Uses the same combined rule as setBusy, so whichever setter runs last leaves the fields
        // in a consistent state.
        user.setDisable(busy || blocked);
        password.setDisable(busy || blocked);
        passwordPlain.setDisable(busy || blocked);
        updateSubmit();
    }

    boolean updateBlocked() { return updateBlocked; }

    private void updateSubmit() {
        // The disabled condition mirrors the guard at the top of submit().
        submit.setDisable(busy || updateBlocked || blockedSeconds > 0 || (needConsent && !consent.isSelected()));
        // Busy takes priority over the countdown text; once busy ends, the button shows either the
        // remaining seconds or "Войти".
        if (busy) {
            submit.setText("Входим…");
            submit.setGraphic(Icons.spinner(Ui.TEXT, 20));
        } else {
            submit.setGraphic(null);
            submit.setText(blockedSeconds > 0
                    ? "Подождите " + blockedSeconds + " с" : "Войти");
        }
    }

    /** Cancel countdowns and wipe the only sensitive field on teardown. */
    void stop() {
        // Hides the plain-text copy before clearing the password, which through the binding
        // empties both fields.
        setRevealed(false);                           // hide the plain-text copy
        password.clear();
        if (countdown != null) countdown.stop();
    }
}
