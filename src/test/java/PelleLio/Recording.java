package PelleLio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

/**
 * Writes a test recording at 48 kHz: channel 0 has 31 lines a frame, each behind a sync pulse, after
 * a line without sync that holds the colour burst; lines 1-15 are black, lines 16-31 bright. Channel
 * 1 has a 440 Hz tone, played on the stand-in sound device in stubs/.
 */
public class Recording
{
    public static final int RATE = 48000;
    public static final int LINE = 120; // samples a line: 48000 / 12.5 frames / 32 lines

    public static File write(int frames, int channels, int bits) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int n = 0; n < frames * 32 * LINE; n++)
            for (int c = 0; c < channels; c++)
            {
                short s = sample(n, c, bits);
                if (bits == 8) data.write((s >> 8) + 128);
                else { data.write(s); data.write(s >> 8); }
            }
        File f = File.createTempFile("recording", ".wav");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f))
        {
            int align = channels * bits / 8;
            out.write("RIFF".getBytes());
            int32(out, 36 + data.size());
            out.write("WAVEfmt ".getBytes());
            int32(out, 16);
            int32(out, 1 | channels << 16);
            int32(out, RATE);
            int32(out, RATE * align);
            int32(out, align | bits << 16);
            out.write("data".getBytes());
            int32(out, data.size());
            data.writeTo(out);
        }
        return f;
    }

    /** Sample n of channel c as the file holds it, widened to 16 bits. */
    public static short sample(int n, int c, int bits)
    {
        int line = (n / LINE) % 32;
        int pos = n % LINE;
        double v;
        if (c == 1) v = 0.5 * Math.sin(2 * Math.PI * 440 * n / RATE);
        else if (line == 0) v = 0.2 * Math.sin(2 * Math.PI * 15000 * n / RATE);
        else if (pos < 6) v = -0.5;
        else v = (line < 16) ? 0.0 : 0.5;
        short s = (short)Math.round(v * 32767);
        return (bits == 8) ? (short)(s & 0xff00) : s;
    }

    public static Mixer soundDevice()
    {
        for (Mixer.Info i : AudioSystem.getMixerInfo())
            if (i.getVendor().equals("stubs")) return AudioSystem.getMixer(i);
        throw new AssertionError("no stand-in sound device");
    }

    private static void int32(FileOutputStream out, int v) throws IOException
    {
        for (int i = 0; i < 4; i++) out.write(v >> (8 * i));
    }
}
