/*
 * Loads a sound file from a URL once into raw audio bytes plus their format, then plays it on
 * demand. Each play call opens a fresh Clip over the same bytes, so several plays can overlap.
 * This object listens to each clip and closes its line when playback stops. isRunning reports only
 * on the most recently started clip.
 */
package org.solneren.iu.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundClip implements LineListener
{
	AudioFormat af;
	DataLine.Info info;
	byte[] data;
    Clip lastClip;
    
	public SoundClip(URL in)
	{
		byte[] predata = null;
		{
			try
			{
				InputStream is = in.openStream();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// Copies the whole resource into memory one byte at a time, so the audio parser
				// can read from a byte array.
				for(int d = is.read(); d != -1; d = is.read())
					os.write(d);
				is.close();
				os.flush();
				predata = os.toByteArray();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
			try
			{
				AudioInputStream audioInputStream=AudioSystem.getAudioInputStream(new ByteArrayInputStream(predata));
				af = audioInputStream.getFormat();
				info = new DataLine.Info(Clip.class, audioInputStream.getFormat());
				
				// The byte count is frames times bytes per frame: for example, 1000 frames of
				// 16-bit stereo at 4 bytes each need 4000 bytes.
				data = new byte[(int) (audioInputStream.getFrameLength() * audioInputStream.getFormat().getFrameSize())];
		     	audioInputStream.read(data,0,data.length);
		    	audioInputStream.close();
		    }catch(UnsupportedAudioFileException e)
		    {
		    	e.printStackTrace();
		    }catch(IOException e)
		    {
		    	e.printStackTrace();
		    }
			
								
		}
	}
	
    public void play()
    {
    	// A failed load leaves these null, so play silently does nothing.
    	if(info == null || data == null)
    		return;
		try {
			// If no line is available, the exception is swallowed and lastClip keeps its previous
			// value.
			Clip clip = (Clip) AudioSystem.getLine(info);
			clip.open(af, data, 0, data.length);
			clip.addLineListener(this);
			clip.setFramePosition(0);
			clip.start();
	        lastClip = clip;
	    }
	    catch (LineUnavailableException ex) {
	    } 	
    }
    
    public boolean isRunning()
	{
		if(lastClip != null)
			return lastClip.isRunning();
		return false;
	}

	public void update(LineEvent e) {
    	if (e.getType() == LineEvent.Type.STOP) {
    		// Closing on STOP frees the line that each play opened.
    		e.getLine().close();
    	}
    }

    
}
