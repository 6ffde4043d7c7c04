/*
 * Stand-in for the device's media player backend (Robolectric's MediaPlayer needs each source's
 * duration told): a Robolectric shadow of android.media.MediaPlayer, registered for the start and
 * every test in robolectric.properties, that reads the duration of the audio file it is given
 * (javax.sound reads the WAV audio of the stand-in service).
 */
package device;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

@Implements(MediaPlayer.class)
public class StandInMediaPlayer extends ShadowMediaPlayer {

    @Override
    @Implementation
    protected void setDataSource(String path) throws IOException {
        DataSource source = DataSource.toDataSource(path);
        if (getMediaInfo(source) == null) {
            try {
                AudioFileFormat file = AudioSystem.getAudioFileFormat(new File(path));
                addMediaInfo(source, new MediaInfo((int) (1000 * file.getFrameLength() / file.getFormat().getFrameRate()), 0));
            } catch (UnsupportedAudioFileException e) {
                throw new IOException(e);
            }
        }
        super.setDataSource(path);
    }
}
