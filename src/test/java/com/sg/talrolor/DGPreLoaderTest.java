/*
 * Starts the JavaFX platform, shows DGPreLoader's splash on a new stage, and checks that a loading
 * notification keeps it shown while FINISHED hides it.
 */
package com.sg.talrolor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DGPreLoaderTest {

    /**
     * Runs a step on the FX application thread, where stages must be created and changed, and
     * waits up to ten seconds; a failure on that thread is rethrown here through the future
     * instead of being lost.
     */
    private static void onFx(Executable step) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                step.execute();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(10, TimeUnit.SECONDS);
    }

    @Test
    void splashShowsUntilTheApplicationSaysItHasFinished() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Platform.startup throws when the toolkit is already running, so it can be called only
        // once per JVM.
        Platform.startup(started::countDown);
        assertTrue(started.await(10, TimeUnit.SECONDS));

        DGPreLoader preloader = new DGPreLoader();
        Stage[] stage = new Stage[1];
        onFx(() -> {
            stage[0] = new Stage();
            preloader.start(stage[0]);
        });
        assertTrue(stage[0].isShowing());
        // The splash is the first child of the root Group.
        ImageView splash = (ImageView) ((Group) stage[0].getScene().getRoot()).getChildren().get(0);
        assertEquals(400, splash.getImage().getWidth());

        onFx(() -> preloader.handleApplicationNotification(new DGLoaderEvent(DGLoaderEvent.WHAT.LOADING_JARS)));
        assertTrue(stage[0].isShowing());
        onFx(() -> preloader.handleApplicationNotification(new DGLoaderEvent(DGLoaderEvent.WHAT.FINISHED)));
        assertFalse(stage[0].isShowing());
    }
}
