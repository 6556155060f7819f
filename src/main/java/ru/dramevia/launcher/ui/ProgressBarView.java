/*
 * Draws a rounded progress track with one fill region. The fill is sized to a fraction of the
 * track width, or, for negative input, to 35% of it and slid across by an endless transition.
 * setFraction switches between these two modes and starts or stops the slide only when the mode
 * actually changes. layoutFill reapplies the width whenever the fraction or the track width
 * changes, and stop ends the looping animation.
 */
package ru.dramevia.launcher.ui;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/** Анимированная полоса прогресса; отрицательная доля включает бегущую полосу. */
final class ProgressBarView extends StackPane {
    private final Region fill = new Region();
    /**
     * Bound to the pane's size with 16 px arcs, so the fill takes the track's rounded shape and
     * the sliding fill is hidden outside it.
     */
    private final Rectangle clip = new Rectangle();
    private final Transition slide;
    private double fraction;
    private boolean indeterminate;

    ProgressBarView() {
        getStyleClass().add("progress-track");
        fill.getStyleClass().add("progress-fill");
        fill.setMaxHeight(Double.MAX_VALUE);
        setAlignment(Pos.CENTER_LEFT);
        getChildren().add(fill);

        clip.setArcWidth(16);
        clip.setArcHeight(16);
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);

        // Заливка шириной 35% дорожки проезжает от левого края за пределами до правого.
        slide = new Transition() {
            {
                setCycleDuration(Duration.millis(1600));
                setCycleCount(Animation.INDEFINITE);
                setInterpolator(Interpolator.EASE_BOTH);
            }

            @Override
            protected void interpolate(double frac) {
                double w = ProgressBarView.this.getWidth();
                // With w = 200, frac 0 gives -70, so the fill sits fully left of the track, and
                // frac 1 gives 200, just past the right edge.
                fill.setTranslateX(-0.35 * w + frac * 1.35 * w);
            }
        };
        widthProperty().addListener((o, a, b) -> layoutFill());
        setFocusTraversable(false);
    }

    void setFraction(double value) {
        if (value < 0) {
            if (!indeterminate) { indeterminate = true; slideOn(); }
        } else {
            if (indeterminate) { indeterminate = false; slideOff(); }
            // Values above 1 are capped; a negative value leaves the stored fraction untouched.
            // For 0.456 the accessible text reads "46 процентов".
            fraction = Math.min(1, value);
        }
        layoutFill();
        setAccessibleText(value < 0 ? "Идёт подготовка"
                : Math.round(fraction * 100) + " процентов");
    }

    /** На паузе заливка получает стиль «paused». */
    void setPaused(boolean paused) {
        var cls = "paused";
        if (paused && !fill.getStyleClass().contains(cls)) fill.getStyleClass().add(cls);
        else if (!paused) fill.getStyleClass().remove(cls);
    }

    void stop() { slide.stop(); }

    private void slideOn() { slide.play(); }
    /**
     * Resetting the offset puts the determinate fill back at the left edge.
     */
    private void slideOff() { slide.stop(); fill.setTranslateX(0); }

    private void layoutFill() {
        double w = getWidth();
        // Min, pref and max are all set, so the StackPane cannot stretch the fill past the target
        // width.
        double target = indeterminate ? w * 0.35 : w * fraction;
        fill.setMinWidth(target);
        fill.setPrefWidth(target);
        fill.setMaxWidth(target);
    }
}
