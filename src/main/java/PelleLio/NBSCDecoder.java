/*
 * Decodes a composite video signal from WAV samples into an RGB image, one frame per DecodeFrame
 * call. The constructor derives the frame and line sizes from the sample rate and format, builds
 * FIR filters, and balances the luma and chroma paths with RingBuffer delays so their outputs line
 * up. GetSample reads one multi-channel sample and splits it into luma, chroma and sound,
 * optionally by line combing. DecodeFrame filters the samples, demodulates colour against a
 * phase-tracked subcarrier, finds line sync pulses and fills bufY, which is copied to the image at
 * the end. Sound from channel 1 is gathered per sample and written out once per frame.
 */
package PelleLio;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class NBSCDecoder
{
    private NBSCFormat format;
    public NBSCFormat getFormat() { return format; }

    private WavReader reader;
    public WavReader getReader() { return reader; }

    /* settings and state */
    private int samplesPerFrame;
    private int samplesPerLine;
    private int samplesBeforeFrameSync;
    private int samplesBeforeLineSync;
    /**
     * One packed RGB int per sample of a frame, though only lines times samplesPerLine entries are
     * written.
     */
    private int[] bufY;
    private BufferedImage bmpY;
    /**
     * The sync tip follows the lowest raw luma seen and the sync threshold is kept at 70 percent
     * of it; both start just below zero.
     */
    private double syncLevel = -0.01;
    private double syncTip = -0.01;
    private double blackLevel = -0.0;
    private double whiteLevel = 0.7;
    private double contrast = 1.0;
    private double brightness = 0;
    private double colourTheta = 0;
    /**
     * The phase step per sample at the colour subcarrier frequency; colourTheta adds it once for
     * each decoded sample.
     */
    private double colourThetaPerSample;

    private double tint = 0;
    public double getTint() { return tint; }
    public void setTint(double value) { tint = value; }

    private double saturation = 1.0;
    public double getSaturation() { return saturation; }
    public void setSaturation(double value) { saturation = value; }

    private boolean muteY = false;
    public boolean getMuteY() { return muteY; }
    public void setMuteY(boolean value) { muteY = value; }

    private boolean muteU = false;
    public boolean getMuteU() { return muteU; }
    public void setMuteU(boolean value) { muteU = value; }

    private boolean muteV = false;
    public boolean getMuteV() { return muteV; }
    public void setMuteV(boolean value) { muteV = value; }

    private boolean useIQ = false;
    public boolean getUseIQ() { return useIQ; }

    private boolean lineComb = false;
    public boolean getLineComb() { return lineComb; }
    public void setLineComb(boolean value) { lineComb = value; }

    public double getContrast() { return contrast; }
    public void setContrast(double value) { contrast = value; }
    public double getBrightness() { return brightness; }
    public void setBrightness(double value) { brightness = value; }

    public Image getImage() { return bmpY; }
    public double getSamplesPerLine() { return samplesPerLine; }

	/* signal filters */
    private RingBuffer delayY = null;
    private RingBuffer delayYRaw = null;
    private RingBuffer delayC = null;
    private RingBuffer delayCburst = null;
    private RingBuffer delayU = null;
    private RingBuffer delayV = null;
    private RingBuffer delayUburst = null;
    private RingBuffer delayComb = null;
    private FIR firY = null;
    private FIR firC = null;
    private FIR firCburst = null;
    private FIR firU = null;
    private FIR firV = null;
    private FIR firUburst = null;

    public NBSCDecoder(NBSCFormat format, WavReader reader, boolean useIQ)
    {
        this.format = format;
        this.reader = reader;
        this.useIQ = useIQ;

        // calc params
        samplesPerFrame = (int)(reader.getSampleRate() / format.getFreqFrameRate());
        // For example, a 48000 Hz file at 25 frames per second gives 1920 samples per frame; with
        // 30 lines that is 64 samples per line, and the image is 64 pixels wide.
        samplesPerLine = (int)((double)samplesPerFrame / format.getLines());

        // buffers
        samplesBeforeFrameSync = samplesPerLine + (samplesPerLine >> 1); // 1.5 lines
        samplesBeforeLineSync = samplesPerLine >> 2; // a quarter of a line
        bufY = new int[samplesPerFrame];
        bmpY = new BufferedImage(samplesPerLine, format.getLines(), BufferedImage.TYPE_INT_RGB);
        colourThetaPerSample = 2.0 * Math.PI * format.getFreqColourSubcarrier() / reader.getSampleRate();

		double filterDelayY = 0;
	    double filterDelayC = 0;
	    double filterDelayU = 0;
	    double filterDelayV = 0;

	    // init FIRs
        if (format.getFirY() != null) firY = new FIR(format.getFirY());
        if (format.getFirC() != null)
        {
            firC = new FIR(format.getFirC());
            firCburst = new FIR(format.getFirC());
        }
        if (format.getFirI() != null)
        {
            firU = new FIR(format.getFirI());
            firUburst = new FIR(format.getFirI());
        }

        if (useIQ)
        {
            if (format.getFirQ() != null) firV = new FIR(format.getFirQ());
        }
        else
        {
            if (format.getFirI() != null) firV = new FIR(format.getFirI());
        }

        // colour I and Q delay
		if (firU != null) filterDelayU = firU.getDefinition().getLength() / 2.0;
		// A FIR of length N is taken to delay its signal by N/2 samples.
		if (firV != null) filterDelayV = firV.getDefinition().getLength() / 2.0;

		// Whichever of U and V is filtered less is put through a RingBuffer sized by the
		// difference plus two. Chroma's total delay then includes the longer of the two. The burst
		// U path gets the same delay as U.
		if (filterDelayV > filterDelayU)
		{
			delayU = new RingBuffer( 2 + ((int)(filterDelayV - filterDelayU)) );
			delayUburst = new RingBuffer( 2 + ((int)(filterDelayV - filterDelayU)) );
			filterDelayC += filterDelayV;
		}
		else if (filterDelayU > filterDelayV)
		{
			delayV = new RingBuffer( 2 + ((int)(filterDelayU - filterDelayV)) );
			filterDelayC += filterDelayU;
		}
		else
		{
			filterDelayC += filterDelayU;
		}

	    // luma and chroma delay
        if (firY != null) filterDelayY += firY.getDefinition().getLength() / 2.0;
        if (firC != null) filterDelayC += firC.getDefinition().getLength() / 2.0;

	    // When luma and chroma delays are equal, neither branch runs, and luma and raw luma both
	    // pass through undelayed.
	    if (filterDelayC > filterDelayY)
	    {
		    delayY = new RingBuffer( 2 + ((int)(filterDelayC - filterDelayY)) );
		    // lumaRaw is used for sync detection, it needs to be as delayed as the C signal
		    delayYRaw = new RingBuffer( 2 + ((int)(filterDelayC)) );
	    }
	    else if (filterDelayY > filterDelayC)
	    {
		    delayC = new RingBuffer( 2 + ((int)(filterDelayY - filterDelayC)) );
		    delayCburst = new RingBuffer( 2 + ((int)(filterDelayY - filterDelayC)) );
		    // lumaRaw is used for sync detection, it needs to be as delayed as the Y signal
		    delayYRaw = new RingBuffer( 2 + ((int)(filterDelayY)) );
	    }

	    // setup line comb filter, delay of one line
	    delayComb = new RingBuffer(2 + samplesPerLine);

        // more than one channel: channel 1 carries the sound
        if (reader.getChannels() > 1)
        {
            // sound with synchronised video
            try
            {
                AudioSystem.getMixer(null);
                // Mono, 16-bit signed and big-endian, matching the high-then-low byte order written
                // in GetSample; if the line cannot be opened, sl stays null and video plays silent.
                AudioFormat fmt = new AudioFormat(reader.getSampleRate(), 16, 1, true, true);
                sl = AudioSystem.getSourceDataLine(fmt);
                sndBuf = new ByteArrayOutputStream();
                sl.open();
                sl.start();
            }
            catch (Exception e)
            {
                sl = null;
            }
        }
    }

    /**
     * sndBuf gathers the sound bytes of one frame from GetSample, and they are written to sl when
     * that frame ends.
     */
    private SourceDataLine sl = null;
    private ByteArrayOutputStream sndBuf = null;

    /**
     * Closes the sound line; a decoder left without one still decodes video, since every sound
     * step checks sl first.
     */
    public void Dispose()
    {
        if (sndBuf != null)
        {
            try
            {
                sndBuf.close();
            }
            catch (Exception e) {}
        }

        sndBuf = null;

        if (sl != null) sl.close();
        sl = null;
    }

    /**
     * The loop ends after the last line, or when no sync pulse has come for 1.5 lines, which is
     * taken as the frame gap. Either way the image is then refreshed from bufY and the frame's
     * sound is written.
     */
    public void DecodeFrame(boolean skip) throws Exception
    {
        if (skip) { SkipFrame(); return; }

        double Y = 0.0;
        double U = 0.0;
        double V = 0.0;
        double Uburst = 0.0;

        // decode
        int line = 0;
        int linePos = 0;
        while ((line < format.getLines()) && (linePos < samplesBeforeFrameSync))
        {
            // read next sample
            GetSample();

            // apply filters to the samples
            if (firY != null) luma = firY.AddSample(luma);
            // The burst copy of chroma has its own filter, so it keeps a separate filter history
            // even when its input is the same.
            if (firC != null) chroma = firC.AddSample(chroma);
            if (firCburst != null) chromaBurst = firCburst.AddSample(chromaBurst);

            // apply delays to the samples
            if (delayY != null)
            {
                // Each delay adds the new value and reads the item delayed for its path, so luma,
                // raw luma and chroma stay aligned after filtering.
                delayY.Add(luma);
                luma = delayY.getItem(0);
            }
            if (delayYRaw != null)
            {
                delayYRaw.Add(lumaRaw);
                lumaRaw = delayYRaw.getItem(0);
            }
            if (delayC != null)
            {
                delayC.Add(chroma);
                chroma = delayC.getItem(0);
            }
            if (delayCburst != null)
            {
                delayCburst.Add(chromaBurst);
                chromaBurst = delayCburst.getItem(0);
            }

            // colour
            if (format.getBColour())
            {
                double Utheta = tint + colourTheta;
                double Vtheta = Utheta + (Math.PI / 2.0);

                if (useIQ)
                {
                    Utheta += Util.Rad(-57.0);
                    Vtheta += Util.Rad(-57.0);
                }

                // The burst reference uses no tint or saturation, so phase tracking does not
                // depend on user settings.
                double Uvburst = 4 * 4 * Math.cos(colourTheta);

                // Line combing gives chromaBurst the signal of one line earlier, so the reference
                // is inverted.
                if (lineComb) Uvburst = -Uvburst;

                double  Uv = saturation * 4 * 4 * Math.cos(Utheta);
                double Vv = saturation * 4 * 4 * Math.cos(Vtheta);

				// Multiplying chroma by a cosine at the subcarrier phase and low-pass filtering
				// the product recovers each colour component.
				double Uiburst = chromaBurst * Uvburst;
                double Ui = chroma * Uv;
                double Vi = chroma * Vv;

				// apply colour filters to the UV values
				if (firU != null) U = firU.AddSample(Ui); else U = Ui;
				if (delayU != null)
				{
					delayU.Add(U);
					U = delayU.getItem(0);
				}

				if (firUburst != null) Uburst = firUburst.AddSample(Uiburst); else Uburst = Uiburst;
				if (delayUburst != null)
				{
					delayUburst.Add(Uburst);
					Uburst = delayUburst.getItem(0);
				}

				if (firV != null) V = firV.AddSample(Vi); else V = Vi;
				if (delayV != null)
				{
					delayV.Add(V);
					V = delayV.getItem(0);
				}

                // colourTheta only advances when colour is decoded; for monochrome formats it
                // stays still.
                colourTheta += colourThetaPerSample;

                if ((line == 0) && (linePos > 10))
                    colourTheta += Uburst / 10.0;
            }

			// sync calculation
			if (lumaRaw < syncTip) syncTip = lumaRaw;
			// The tip rises by 0.3 over one frame with no lower sample, so the threshold follows a
			// weakening signal. For example, a tip of -0.5 gives a threshold of -0.35.
			syncTip += 0.3 / samplesPerFrame; // slow adapt
			syncLevel = 0.7 * syncTip;

			// segment logic
			if ((lumaRaw < syncLevel) && (linePos > samplesBeforeLineSync))
			{
				// A sync pulse starts a new line only after a quarter line has passed, so the rest
				// of the same pulse does not count again.
				line++;
				linePos = 0;
			}
			else
			{
				linePos++;
			}

			// adjust RGB according to black and white levels and contrast, and store in buffer
			if (line == 0) Y = 0.5; // show line0 to confirm position variables
			// Brightness is added before contrast scales the result.
			luma = (luma + brightness) * contrast;

            if ((linePos < samplesPerLine) && (line < format.getLines()))
            {
                int i = ((samplesPerLine - 1) - linePos) + (line * samplesPerLine);
                // The black-to-white range maps to 0..1: with black at 0 and white at 0.7, a luma
                // of 0.35 gives 0.5.
                Y = Limit(0.0, 1.0, (luma - blackLevel) / (whiteLevel - blackLevel));

                // mute channels
                if (muteY) Y = 0.5;
                if (muteU) U = 0;
                if (muteV) V = 0;

				double R; double G; double B;

				// convert to RGB
                if (format.getBColour())
                {
                    if (useIQ)
                    {
                        U = -U;

                        // reverse i and q mix
                        R = Limit(0.0, 1.0, (Y + (0.9563 * U) + (0.6210 * V)));
                        G = Limit(0.0, 1.0, (Y - (0.2721 * U) - (0.6474 * V)));
                        B = Limit(0.0, 1.0, (Y - (1.1070 * U) + (1.7046 * V)));
                    }
                    else
                    {
                        // reverse V + U mix
                        R = Limit(0.0, 1.0, (Y + (1.13983 * V)));
                        G = Limit(0.0, 1.0, (Y - (0.39465 * U) - (0.58060 * V)));
                        B = Limit(0.0, 1.0, (Y + (2.03211 * U)));
                    }
                }
                else
                {
                    // Monochrome formats give grey pixels with equal channels.
                    R = Y; G = Y; B = Y;
                }

                // R lands in bits 16-23, G in 8-15 and B in 0-7, as setRGB reads them; clamping to
                // 0..1 keeps each within one byte.
                bufY[i] = ((int)(255 * R) << 16) + ((int)(255 * G) << 8) + (int)(255 * B);
            }
        } // samples

        // set image each frame
        bmpY.setRGB(0, 0, samplesPerLine, format.getLines(), bufY, 0, samplesPerLine);

        // sound out if available
        if (sl != null)
        {
            // The whole frame's sound is written in one call and the buffer is cleared for the
            // next frame.
            sl.write(sndBuf.toByteArray(), 0, sndBuf.size());
            sndBuf.reset();
        }
    }

    /**
     * Reads exactly one nominal frame of samples with no filtering or sync search, so the sound
     * keeps flowing while the video is skipped.
     */
    protected void SkipFrame() throws Exception
    {
	    for (int i = 0; i < samplesPerFrame; i++)
	    {
		    GetSample();
	    }

	    // sound out if available
	    if (sl != null)
	    {
		    sl.write(sndBuf.toByteArray(), 0, sndBuf.size());
		    sndBuf.reset();
	    }
    }

	/**
	 * Set by each GetSample call and overwritten in turn by the filter and delay steps of
	 * DecodeFrame.
	 */
	private double luma;
	private double lumaRaw;
	private double chroma;
	private double chromaBurst;

    /**
     * Reads one sample from each channel: channel 0 is the video signal, channel 1 the sound and
     * channel 2, when present, a separate chroma signal.
     */
    public void GetSample() throws Exception
    {
        int c = reader.getChannels();

        // read samples
        short[] buf = new short[c];

        reader.ReadSamples(buf, 0, c);

        // sound out
        if (sl != null)
        {
            // write keeps only the low 8 bits of its int, so the shift gives the high byte, even
            // with sign extension.
            sndBuf.write(buf[1] >> 8);
            sndBuf.write(buf[1] & 0x00FF);
        }

        // Dividing by 32768 maps 16-bit samples into -1..1.
        luma = buf[0] / 32768.0;

        if (c > 2) chroma = buf[2] / 32768.0;

        else chroma = luma;

        // line combing
		if (lineComb && (reader.getChannels() <= 2))
		{
			// Combing needs no chroma channel, since chroma equals luma here. The delayed sample
			// from the line before is the one kept for burst and sync, so those paths run one line
			// late.
			delayComb.Add(luma);
			// delayedY is actually the signal of 1 line ago
			double delayedY = delayComb.getItem(0);

			// chroma is half the line difference, luma half the line sum
			chroma  = 0.5 * (chroma - delayedY);
			luma = 0.5 * (luma + delayedY);

			chromaBurst = delayedY;
			lumaRaw = delayedY;
		}
		else
		{
			// just pass readings through, we need all the signal for sync detection
			chromaBurst = chroma;
			lumaRaw = luma;
		}
    }

    /**
     * Clamps val into min..max; the colour steps use it to keep each channel within one byte after
     * scaling by 255.
     */
    public double Limit(double min, double max, double val)
    {
        if (val < min) return min;
        if (val > max) return max;
        return val;
    }
}
