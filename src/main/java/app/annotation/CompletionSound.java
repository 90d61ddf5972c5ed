/*
 * Media player completion listener whose constructor, which takes the main activity, and whose
 * onCompletion callback both have empty bodies.
 */
package app.annotation;

import android.media.MediaPlayer;

import com.mimero.dumanscanner_android.MainActivity;

public class CompletionSound implements MediaPlayer.OnCompletionListener{

    public CompletionSound(MainActivity activity){
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }
}
