/*
 * Stand-in for the main application that the launcher downloads and starts. It is packed into
 * the jar that the update server stand-in serves, and is never on the launcher's class path.
 */
package com.sg.talrolor;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage stage) {
        notifyPreloader(new DGLoaderEvent(DGLoaderEvent.WHAT.FINISHED));
        VBox box = new VBox(8, new Text("Arguments received:"));
        getParameters().getRaw().forEach(argument -> box.getChildren().add(new Text(argument)));
        box.setPadding(new Insets(16));
        stage.setTitle("Main application");
        stage.setScene(new Scene(box, 480, 240));
        stage.show();
    }
}
