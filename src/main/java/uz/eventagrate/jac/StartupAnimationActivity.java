/*
 * Plays the bundled intro video, then opens the tutorial and closes itself.
 */
package uz.eventagrate.jac;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.VideoView;

import uz.eventagrate.jac.activities.TutorialActivity;

public class StartupAnimationActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animation_layout);
		splashPlayer();
	}
	
	public void splashPlayer(){
	    VideoView videoHolder = (VideoView) findViewById(R.id.vvVideo);
	    // Builds an android.resource URI from the package name and raw resource id, the form
	    // VideoView takes for bundled media.
	    Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.jac_intro_silent);
	    videoHolder.setVideoURI(video);
	    videoHolder.start();
	 
	    videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	       
	        @Override
	        public void onCompletion(MediaPlayer mp) {
	            // finish() removes the splash screen from the back stack, so Back from the
	            // tutorial does not replay the video.
	            Intent intent = new Intent(StartupAnimationActivity.this, TutorialActivity.class);
	            startActivity(intent);
	            finish();
	        }
	        });
	    }
	
	
}
