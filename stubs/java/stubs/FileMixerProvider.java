/*
 * Stand-in sound device for machines with no sound card; not part of the program or its jar.
 * Its one mixer hands out source lines that write the bytes given to write(), in order, to the file
 * named by the system property stubs.sound.file (default sound.raw), in place of a speaker. Only
 * what NBSCDecoder calls does work, and getFormat and getSourceLines, so that a test can see the
 * lines that are open; the rest of what the interfaces ask for does nothing.
 */
package stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class FileMixerProvider extends MixerProvider
{
    static final Mixer.Info INFO = new Mixer.Info("File sound device", "stubs", "writes sound to a file", "1") {};
    static final FileMixer MIXER = new FileMixer();

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { INFO }; }

    public Mixer getMixer(Mixer.Info info)
    {
        if (info == null || info == INFO) return MIXER;
        throw new IllegalArgumentException("not this provider's mixer");
    }

    static class FileMixer implements Mixer
    {
        final List<Line> open = new ArrayList<Line>();

        public Mixer.Info getMixerInfo() { return INFO; }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass() == SourceDataLine.class; }
        public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
        /**
         * Takes the first format of the info and checks nothing else. A Line.Info that is not a
         * DataLine.Info gives a ClassCastException, where the Mixer interface throws
         * IllegalArgumentException for unsupported lines.
         */
        public Line getLine(Line.Info info) { return new FileLine(((DataLine.Info)info).getFormats()[0]); }
        public synchronized Line[] getSourceLines() { return open.toArray(new Line[0]); }

        public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) {}
        public void unsynchronize(Line[] lines) {}
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return null; }
        public void open() {}
        public void close() {}
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    static class FileLine implements SourceDataLine
    {
        final AudioFormat format;
        FileOutputStream out;

        FileLine(AudioFormat format) { this.format = format; }

        public void open() throws LineUnavailableException
        {
            try { out = new FileOutputStream(System.getProperty("stubs.sound.file", "sound.raw")); }
            catch (IOException e) { throw new LineUnavailableException(e.toString()); }
            synchronized (MIXER) { MIXER.open.add(this); }
        }

        public int write(byte[] b, int off, int len)
        {
            try { out.write(b, off, len); return len; }
            catch (IOException e) { return 0; }
        }

        public void close()
        {
            try { out.close(); } catch (IOException e) {}
            synchronized (MIXER) { MIXER.open.remove(this); }
        }

        public AudioFormat getFormat() { return format; }

        public void start() {}
        /**
         * Both overloads that take a format do nothing here, unlike a real SourceDataLine, which
         * opens in that format. Only open() creates the file and lists the line.
         */
        public void open(AudioFormat format, int bufferSize) {}
        public void open(AudioFormat format) {}
        public void drain() {}
        public void flush() {}
        public void stop() {}
        /**
         * These stay false even after start(), which does nothing here; a real started line
         * reports running.
         */
        public boolean isRunning() { return false; }
        public boolean isActive() { return false; }
        public int getBufferSize() { return 0; }
        public int available() { return 0; }
        public int getFramePosition() { return 0; }
        public long getLongFramePosition() { return 0; }
        public long getMicrosecondPosition() { return 0; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return null; }
        public boolean isOpen() { synchronized (MIXER) { return MIXER.open.contains(this); } }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }
}
