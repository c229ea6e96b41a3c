/*
 * Shows decoded video in a Swing component and drives its playback. Open builds a WavReader and an
 * NBSCDecoder for the club standard, then starts a PlayThread. That thread decodes frames at the
 * format's frame rate, drops frames when it falls behind, and repaints after each batch. Status
 * lives in a volatile field shared by the caller and the play thread, and each setStatus notifies
 * listeners. Stop asks the thread to end by setting stopping, then joins it.
 */
package PelleLio;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JComponent;

public class JNBSCPlayer extends JComponent implements Serializable
{
	/**
	 * Listeners are called in order of registration, on whichever thread changed the status, which
	 * is often the play thread.
	 */
	ArrayList<StatusChangedEventListener>statusChangedListeners = new ArrayList<StatusChangedEventListener>();
	public void addStatusChangedEventListener(StatusChangedEventListener o) { statusChangedListeners.add(o); }
	public void removeStatusChangedEventListener(StatusChangedEventListener o) { statusChangedListeners.remove(o); }

	protected void raiseStatusChangedEvent()
	{
		for (StatusChangedEventListener e : statusChangedListeners) e.StatusChanged();
	}

    public NBSCDecoder getDecoder() { return d; }

	/**
	 * Available status for the player.
	 */
	public enum PlayerStatus
	{
		nofile,
		playing,
		stopping,
		stopped,
		paused,
		error,
		finished
	}

    WavReader in = null;
    NBSCFormat f = null;
    NBSCDecoder d = null;

    /**
     * Volatile so the play thread sees a stopping status set by another thread and leaves its
     * loop.
     */
    volatile PlayerStatus status = PlayerStatus.nofile;
    public PlayerStatus getStatus() { return status; }
    protected void setStatus(PlayerStatus value) { this.status = value; raiseStatusChangedEvent(); }

    Thread t = null;

	boolean smooth = true;
	public boolean getSmooth() { return smooth; }
	public void setSmooth(boolean value) { smooth = value; }

	boolean rotate = false;
	public boolean getRotate() { return rotate; }
	public void setRotate(boolean value) { rotate = value; }

    /**
     * Stop runs first so the old thread has ended before the decoder it reads is disposed and its
     * references are dropped. The status is reset directly, so listeners are not told of it.
     */
    private void DisposeStuff()
    {
        Stop();
        // a new file starts from a clean status, so an earlier error does not keep it from playing
        status = PlayerStatus.nofile;
        if (d != null) d.Dispose();
        in = null;
        f = null;
        d = null;
        t = null;
    }

    /**
     * On any failure the references are cleared and the status becomes error, which keeps
     * getPlayable false until the next Open.
     */
    public void Open(InputStream i, boolean UseIQ) throws Exception
    {
        DisposeStuff();

		try
		{
			// create reader
			in = new WavReader(i);

			// create decoder
			f = NBSCFormat.CreateStandard(NBSCStandard.NBSC_Club);
			d = new NBSCDecoder(f, in, UseIQ);

            Update(0);
            Play();
		}
		catch (Exception e)
		{
            in = null;
			f = null;
			d = null;
			setStatus(PlayerStatus.error);
			throw e;
		}
    }

    /**
     * With skip 3 the decoder is called with true, true, false, so the first two frames are only
     * read past and only the last is decoded and drawn. With skip 0 nothing is decoded, and
     * nothing happens at all unless the player is playing.
     */
    protected void Update(int skip) throws Exception
    {
        if (getPlaying())
        {
            for (; skip > 0; skip--)
                d.DecodeFrame(skip > 1);

            Graphics g = getGraphics();
            paint(g);
            g.dispose();
        }
    }

    protected class PlayThread implements Runnable
    {
        public void run()
        {
            if (!getPlayable()) return;

            long tStart = System.currentTimeMillis();
            long frames = 0;
            // The frame period is truncated to whole milliseconds: a frame rate of 30 gives 33
            // rather than 33.3, so playback runs a little fast.
            double msPerFrame = (int)(1000.0 / f.getFreqFrameRate());
            int skip = 1;
            int skipped = 0;

            while (getPlaying())
            {
                try
                {
                    Update(skip);
                    frames += skip;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    setStatus(PlayerStatus.error);
                    return;
                }

                long tElapsed = System.currentTimeMillis() - tStart;
                // A positive value means the thread is ahead of the wall clock by that many
                // milliseconds.
                long tDelay = (long) ((frames * msPerFrame) - tElapsed);

                System.err.printf("skipped=%d, frames=%d, elapsed=%d, delay = %d\n", skipped, frames, tElapsed, tDelay);

                skip = 0;

                if (tDelay > 0)
                {
                    try { Thread.sleep(tDelay); } catch (Exception e) {}
                }
                else
                {
                    // When behind, skip counts the whole frame periods lost. Being 100 ms late at
                    // 40 ms per frame gives 2, then 3 after the increment, so the next Update
                    // drops two frames and draws one. A lag of less than two periods is not caught
                    // up by skipping.
                    skip = (int)(-tDelay / msPerFrame);

                    if (skip < 2) skip = 0;
                }

                skip++;
                skipped += (skip - 1);
            }

            System.err.println("Play thread finished\n");

            // if not stopped manually set status to finished
            if (getStatus() == PlayerStatus.playing) setStatus(PlayerStatus.finished);
        }
    }

    /**
     * Only a playing thread is stopped; once the status is stopping, getPlaying turns false, the
     * loop exits and join returns.
     */
    public void Stop()
    {
        if (t != null && getStatus() == PlayerStatus.playing)
        {
            setStatus(PlayerStatus.stopping);

            try { t.join(); } catch (Exception e) {}
        }
    }

    public void Play()
    {
        Stop();

        t = new Thread(new PlayThread());
        // playing is set before the thread starts, so a Stop that follows at once waits for it
        if (getPlayable()) setStatus(PlayerStatus.playing);
        t.start();
    }

    /**
     * The loop keeps running only while this holds, so the end of the data or an error ends
     * playback as surely as Stop does.
     */
    private boolean getPlaying()
    {
        return getPlayable() && getStatus() == PlayerStatus.playing;
    }

    public boolean getPlayable()
    {
        // All of the reader, format and decoder must be present, and unread data must remain;
        // reaching the data size ends the play loop, which then reports finished.
        return (status != PlayerStatus.error) && (in != null) && (d != null) && (f != null) && (in.getPosition() < in.getDataSize());
    }

    public void paint(Graphics g)
    {
        super.paint(g);

	    Graphics2D g2 = (Graphics2D)g;
		if (getSmooth())
        {
			g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
		}
		else
		{
			g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		}

	    if (d != null)
        {
            Image i = d.getImage();

			// integer image zoom, optionally rotated by 90 degrees
			if (getRotate())
			{
				// z is the largest whole zoom at which the turned image fits. Lines run across and
				// columns run down, because the image is turned by 90 degrees.
				double zx = getWidth() / f.getLines();
				double zy = getHeight() / f.getColumns();
				int z = (int)((zx < zy) ? zx : zy);

				AffineTransform a = new AffineTransform();
				// Rotating by a positive quarter turn with the y axis pointing down swings the
				// image to negative x; the translation by its turned width brings it back to start
				// at x=0.
				a.translate(z * f.getLines(), 0.0);
				a.rotate(Math.PI / 2);
				g2.transform(a);
				g2.drawImage(i, 0, 0, z * f.getColumns(), z * f.getLines(), null);
			}
			else
			{
				double zx = getWidth() / f.getColumns();
				double zy = getHeight() / f.getLines();
				int z = (int)((zx < zy) ? zx : zy);

				g2.drawImage(i, 0, 0, z * f.getColumns(), z * f.getLines(), null);
			}
        }
        else
        {
            // With no decoder, a crossed-out background stands in for the picture.
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(getForeground());
            g.drawLine(0, 0, getWidth(), getHeight());
            g.drawLine(getWidth(), 0, 0, getHeight());
        }
    }
}
