/*
 * JavaFX preloader that shows an undecorated stage holding the splash image while startup work
 * runs. start stores the stage, so the notification handlers depend on it having run first. Each
 * state-change notification hides the stage, rebuilds the splash scene and shows it again while
 * done is false. An application notification whose state is FINISHED hides the stage and also
 * closes the AWT splash screen when one is present.
 */
package com.sg.talrolor;

import java.awt.SplashScreen;

import javafx.application.Preloader;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * This class takes care of displaying the Splash Image while preparing the
 * local environment (i.e. jar files downloads, etc).
 * 
 *
 */
public class DGPreLoader extends Preloader {
	
	Text text;
	Stage stage;
	boolean done;
	
	private Scene createPreloaderScene() {

		// The leading slash makes the lookup start at the classpath root rather than this class's
		// package.
		Image splashImage = new Image( getClass().getResourceAsStream( "/splash.png" ) );
		ImageView splash = new ImageView( splashImage );
		final Group g= new Group( splash ); 
		return new Scene( g );

	}
	
	@Override 
	public void start(Stage stage) throws Exception { 
	    // Kept so the notification handlers can hide and reshow this same stage.
	    this.stage = stage; 
	    stage.initStyle(StageStyle.UNDECORATED); 
	    stage.setScene(createPreloaderScene()); 
	    stage.show(); 
	} 
	
    @Override
    public void handleProgressNotification(ProgressNotification pn) {
    }

	@Override 
    public void handleStateChangeNotification(StateChangeNotification evt) { 
        System.out.println( "handleStateChange:" + evt );
        if ( !done ){ 
          stage.hide();
          stage.setScene( createPreloaderScene() );
          stage.show();
        } 
        if ( evt.getType() == StateChangeNotification.Type.BEFORE_START) {
        }
    }
	@Override
	public void handleApplicationNotification(PreloaderNotification info) {
	    // The cast expects every application notification sent here to be a DGLoaderEvent, and any
	    // other type throws ClassCastException; LOADING_JARS changes nothing.
	    if ( ((DGLoaderEvent)info).state == DGLoaderEvent.WHAT.FINISHED ){
	        stage.hide();
	        if ( SplashScreen.getSplashScreen() != null ){
	            SplashScreen.getSplashScreen().close();
	        }
	    }
	}
}
