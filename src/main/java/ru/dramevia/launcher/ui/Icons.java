/*
 * Holds a fixed set of line icons as SVG path data in a 24-unit box and turns one into a sized,
 * coloured node. of() puts the path into an SVGPath, fills PLAY and strokes every other icon with
 * round 2-unit lines, scales it to the requested size and wraps it in a fixed-size StackPane that
 * ignores the mouse. spinner() builds the SPINNER icon through of() and adds an endless rotation
 * that pauses while the node has no scene and resumes when it gets one.
 */
package ru.dramevia.launcher.ui;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.util.Duration;

/**
 * Векторные иконки 24×24 из SVG-путей: масштабируются и окрашиваются при создании.
 */
final class Icons {

    /**
     * Each constant holds SVG path data drawn in a 24×24 box; of() scales it by size/24.
     */
    enum Icon {
        CHECK("M5 12.5l4.5 4.5L19 7.5"),
        CROSS("M6 6l12 12M18 6L6 18"),
        EXTERNAL("M14 4h6v6M20 4l-9 9M18 14v5a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V7a1 1 0 0 1 1-1h5"),
        WARNING("M12 3.5l9.5 16.5h-19zM12 10v4.5M12 17.5v.01"),
        ALERT("M12 3a9 9 0 1 0 0 18a9 9 0 0 0 0-18zM12 8v5M12 16v.01"),
        INFO("M12 3a9 9 0 1 0 0 18a9 9 0 0 0 0-18zM12 11v6M12 7.5v.01"),
        GEAR("M9.8 4.7L10.4 1.9L13.6 1.9L14.2 4.7L15.6 5.3L18.0 3.7L20.3 6.0L18.7 8.4L19.3 9.8L22.1 10.4L22.1 13.6L19.3 14.2L18.7 15.6L20.3 18.0L18.0 20.3L15.6 18.7L14.2 19.3L13.6 22.1L10.4 22.1L9.8 19.3L8.4 18.7L6.0 20.3L3.7 18.0L5.3 15.6L4.7 14.2L1.9 13.6L1.9 10.4L4.7 9.8L5.3 8.4L3.7 6.0L6.0 3.7L8.4 5.3zM12 9a3 3 0 1 0 0 6a3 3 0 0 0 0-6z"),
        PLAY("M7 5l12 7-12 7z"),
        LOGOUT("M9 4H5a1 1 0 0 0-1 1v14a1 1 0 0 0 1 1h4M16 8l4 4-4 4M20 12H9"),
        BACK("M15 5l-7 7 7 7"),
        SPINNER("M12 3a9 9 0 0 1 9 9"),
        DOT("M12 9.5a2.5 2.5 0 1 0 0 5a2.5 2.5 0 0 0 0-5z"),
        RING("M12 4a8 8 0 1 0 0 16a8 8 0 0 0 0-16z"),
        FOLDER("M3.5 6.5a1 1 0 0 1 1-1H10l2 2.5h7.5a1 1 0 0 1 1 1v9a1 1 0 0 1-1 1h-15a1 1 0 0 1-1-1z");

        /**
         * The path string passed unchanged to SVGPath.setContent.
         */
        final String path;

        Icon(String path) {
            this.path = path;
        }
    }

    private Icons() {
    }

    /** Иконка, вписанная в квадрат {@code size}: PLAY заливается, остальные обводятся. */
    static Node of(Icon icon, Color color, double size) {
        SVGPath p = new SVGPath();
        p.setContent(icon.path);
        // Only PLAY is filled; every other icon is drawn as an outline with a transparent fill.
        boolean filled = icon == Icon.PLAY; // «воспроизведение» залито
        if (filled) {
            p.setFill(color);
            p.setStroke(null);
        } else {
            p.setFill(Color.TRANSPARENT);
            p.setStroke(color);
            p.setStrokeWidth(2.0);
            p.setStrokeLineCap(StrokeLineCap.ROUND);
            p.setStrokeLineJoin(StrokeLineJoin.ROUND);
        }
        // For example, size 18 gives a scale of 0.75, so the 24-unit path is drawn at 18 px.
        double scale = size / 24.0;
        p.setScaleX(scale);
        p.setScaleY(scale);
        // The Group reports the scaled bounds of the path, so the StackPane lays out the
        // transformed shape and not the unscaled 24-unit one.
        Group g = new Group(p);
        StackPane box = new StackPane(g);
        // Min, pref and max are all set to size, so the box never stretches or shrinks inside a
        // layout pane.
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        box.setMouseTransparent(true); // клики проваливаются к кнопке-владельцу
        return box;
    }

    /** Вращающийся спиннер; вне сцены анимация на паузе. */
    static Node spinner(Color color, double size) {
        Node n = of(Icon.SPINNER, color, size);
        // One full turn every 900 ms at constant speed, repeated without end.
        RotateTransition rt = new RotateTransition(Duration.millis(900), n);
        rt.setByAngle(360);
        rt.setCycleCount(RotateTransition.INDEFINITE);
        rt.setInterpolator(Interpolator.LINEAR);
        rt.play();
        // Pausing when the node leaves its scene stops the rotation while it is detached, and
        // play() on return continues from the paused angle.
        n.sceneProperty().addListener((o, oldScene, scene) -> {
            if (scene == null) {
                rt.pause();
            } else {
                rt.play();
            }
        });
        return n;
    }
}
