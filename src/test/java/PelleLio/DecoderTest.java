/*
 * Checks NBSCDecoder and WavReader against recordings that Recording writes to temporary files.
 * The decoder tests decode a few frames of the NBSC_Club format and compare image pixels or the
 * bytes written to the stub sound device with values derived from Recording.sample. The header
 * test feeds WavReader altered copies of one file's bytes and checks which samples or error
 * messages come back.
 */
package PelleLio;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;

import org.junit.Test;

public class DecoderTest
{
    /**
     * Wraps the file in a buffered WavReader and hands it to a decoder for the club standard, with
     * useIQ passed through unchanged.
     */
    static NBSCDecoder decoder(File recording, boolean useIQ) throws Exception
    {
        WavReader r = new WavReader(new BufferedInputStream(new FileInputStream(recording)));
        return new NBSCDecoder(NBSCFormat.CreateStandard(NBSCStandard.NBSC_Club), r, useIQ);
    }

    @Test
    public void eightBitRecordingGivesTheSixteenBitPicture() throws Exception
    {
        NBSCDecoder d16 = decoder(Recording.write(6, 1, 16), true);
        NBSCDecoder d8 = decoder(Recording.write(6, 1, 8), true);
        // Both decoders are stepped frame by frame in lockstep so their images show the same
        // moment of the recording.
        for (int i = 0; i < 5; i++) { d16.DecodeFrame(false); d8.DecodeFrame(false); }
        BufferedImage a = (BufferedImage)d16.getImage(), b = (BufferedImage)d8.getImage();
        // The 8-bit file keeps only the high byte of each 16-bit sample, so each colour byte
        // (shifts 0, 8 and 16) of every pixel may differ from the 16-bit picture by at most 8.
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                for (int shift = 0; shift < 24; shift += 8)
                    assertEquals(a.getRGB(x, y) >> shift & 255, b.getRGB(x, y) >> shift & 255, 8);
    }

    @Test
    public void redGoesToTheImagesRedByte() throws Exception
    {
        NBSCDecoder d = decoder(Recording.write(6, 1, 16), false);
        d.setMuteU(true);
        for (int i = 0; i < 5; i++) d.DecodeFrame(false);
        // Line 0 shows the burst in colour. With U muted, B is Y, which lies between R = Y + 1.14 V
        // and G = Y - 0.58 V.
        BufferedImage im = (BufferedImage)d.getImage();
        int coloured = 0;
        for (int x = 0; x < im.getWidth(); x++)
        {
            int p = im.getRGB(x, 0), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
            // The product is zero or negative only when blue lies between red and green. For
            // example r = 150, b = 120, g = 100 gives 30 * -20 = -600, which passes.
            assertTrue(x + ": " + r + " " + g + " " + b, (r - b) * (g - b) <= 0);
            // Counting pixels far from grey keeps a line where r = g = b from passing the check
            // above by itself.
            if (Math.abs(r - b) > 50) coloured++;
        }
        assertTrue(coloured > 10);
    }

    @Test
    public void channelOneGoesToTheSoundDeviceInTheLineFormat() throws Exception
    {
        // Each pass points the stub device at a fresh temporary file before the decoder opens its
        // line, so the file holds only this pass's sound.
        for (int bits : new int[] { 16, 8 })
        {
            File sound = File.createTempFile("sound", ".raw");
            System.setProperty("stubs.sound.file", sound.getPath());
            // Two channels are needed because the 440 Hz tone is on channel 1.
            NBSCDecoder d = decoder(Recording.write(3, 2, bits), true);
            d.DecodeFrame(false);
            d.DecodeFrame(true);
            Line[] lines = Recording.soundDevice().getSourceLines();
            // Open lines are listed in the order they opened, so the last one is this decoder's.
            // Its format is read before Dispose, which closes it and drops it from the list.
            AudioFormat format = ((DataLine)lines[lines.length - 1]).getFormat();
            d.Dispose();

            assertTrue(format.toString(), format.matches(new AudioFormat(Recording.RATE, 16, 1, true, true)));
            byte[] b = Files.readAllBytes(sound.toPath());
            // Position over block align gives the sample frames read, and each frame writes two
            // bytes of sound. For 16-bit stereo, align 4, a position of 4000 means 1000 frames and
            // 2000 bytes.
            assertEquals(2 * d.getReader().getPosition() / d.getReader().getBlockAlign(), b.length);
            for (int n = 0; n < b.length / 2; n++)
                assertEquals(Recording.sample(n, 1, bits), (short)(b[2 * n] << 8 | b[2 * n + 1] & 255));
        }
    }

    @Test
    public void wavHeaderSkipsWhatItDoesNotUseAndNamesWhatItCannotRead() throws Exception
    {
        byte[] wav = Files.readAllBytes(Recording.write(1, 2, 16).toPath());
        // a fmt chunk of 18 bytes and a LIST chunk before the data
        byte[] padded = new byte[wav.length + 14];
        System.arraycopy(wav, 0, padded, 0, 36);
        // Byte 16 is the low byte of the little-endian fmt size. Bytes 36-37, left zero, become
        // the two extra fmt bytes.
        padded[16] = 18;
        System.arraycopy("LIST\4\0\0\0abcd".getBytes(), 0, padded, 38, 12);
        System.arraycopy(wav, 36, padded, 50, wav.length - 36);
        short[] expected = new short[100], got = new short[100];
        new WavReader(new ByteArrayInputStream(wav)).ReadSamples(expected, 0, 100);
        new WavReader(new ByteArrayInputStream(padded)).ReadSamples(got, 0, 100);
        // Equal samples show the reader skipped both the longer fmt chunk and the LIST chunk.
        assertArrayEquals(expected, got);

        // Offsets: 8 is the WAVE tag, 12 the fmt tag, 16 the fmt size, 20 the audio format code,
        // 34 the bits per sample.
        assertEquals("Error reading wav - not WAVE format", error(wav, 8, 'X'));
        assertEquals("Error reading wav - first subchunk not recognised was expecting 'fmt '", error(wav, 12, 'X'));
        assertEquals("Error reading wav - first subchunk too small!", error(wav, 16, 15));
        assertEquals("Error reading wav - I can only handle uncompressed PCM files, got:3", error(wav, 20, 3));
        assertEquals("Error reading wav - I can only handle 8 or 16 bit PCM files", error(wav, 34, 24));
        // Byte 0 already holds 'R', so only the cut to 36 bytes, which drops the data chunk,
        // changes the header.
        assertEquals("Wave file format error - Cannot find data chunk", error(Arrays.copyOf(wav, 36), 0, 'R'));
    }

    /** The message of the exception that WavReader throws for the header with byte i set to v. */
    static String error(byte[] wav, int i, int v)
    {
        // The clone keeps each call's one-byte change out of the shared array.
        byte[] b = wav.clone();
        b[i] = (byte)v;
        try { new WavReader(new ByteArrayInputStream(b)); }
        catch (Exception e) { return e.getMessage(); }
        // Null when the header is accepted, which fails the caller's assertEquals.
        return null;
    }
}
