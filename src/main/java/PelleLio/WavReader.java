package PelleLio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader for .wav files.
 * Provides sample reading capabilities.
 * Currently only supports uncompressed output.
 */
public class WavReader {

    private DataInputStream inp;

    private short channels;
    private int sampleRate;
    private short blockAlign;
    private short bitsPerSample;
    private int dataSize;

    /**
     * Number of channels
     */
    public short getChannels() {
        return channels;
    }

    /**
     * Samples per second
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Bytes per sample frame
     */
    public short getBlockAlign() {
        return blockAlign;
    }

    /**
     * Bits per sample, either 8 or 16
     */
    public short getBitsPerSample() {
        return bitsPerSample;
    }

    /**
     * Nunber of bytes of sound data in file
     */
    public int getDataSize() {
        return dataSize;
    }

    /**
     * Current read location from start of sound data
     */
    public int getPosition() {
        return position;
    }

    /**
     * Current read location from start of sound data
     */
    private int position;

    /**
     * Creates a new WavReader
     */
    public WavReader(InputStream in) throws Exception {
        // WAV fields are little-endian but DataInputStream reads big-endian, so every multi-byte
        // field goes through Swap. The stream is left at the first sample byte.
        inp = new DataInputStream(in);

        //Read first subchunk
        byte[] ckID = new byte[4];

        if (inp.read(ckID) != 4 || ckID[0] != 'R' || ckID[1] != 'I' || ckID[2] != 'F' || ckID[3] != 'F') {
            throw new Exception("Error reading wav - no riff chunk");
        }

        // Read only to move past it. It is left unswapped because it is never used.
        inp.readInt(); //ckSize. not used

        if (inp.read(ckID) != 4 || ckID[0] != 'W' || ckID[1] != 'A' || ckID[2] != 'V' || ckID[3] != 'E') {
            throw new Exception("Error reading wav - not WAVE format");
        }

        if (inp.read(ckID) != 4 || ckID[0] != 'f' || ckID[1] != 'm' || ckID[2] != 't' || ckID[3] != ' ') {
            throw new Exception("Error reading wav - first subchunk not recognised was expecting 'fmt '");
        }

        // Example: the bytes 10 00 00 00 read as 0x10000000 and swap to 16.
        int chunkSize = Swap(inp.readInt());
        // The fields read below take exactly 16 bytes. Anything beyond that is skipped after them.
        if (chunkSize < 16) {
            throw new Exception("Error reading wav - first subchunk too small!");
        }

        short wavFormat = Swap(inp.readShort());
        if (wavFormat != 1) {
            throw new Exception("Error reading wav - I can only handle uncompressed PCM files, got:" + wavFormat);
        }

        channels = Swap(inp.readShort());
        sampleRate = Swap(inp.readInt());

        inp.readInt(); //AvgBytesPerSec [ = SampleRate * numChannels * BitsPerSample/8]
        blockAlign = Swap(inp.readShort());  //NumChannels * BitsPerSample/8

        bitsPerSample = Swap(inp.readShort());

        if (bitsPerSample != 8 && bitsPerSample != 16) {
            throw new Exception("Error reading wav - I can only handle 8 or 16 bit PCM files");
        }

        //Skip out any remaining header data
        inp.skip(chunkSize - 16 + (chunkSize & 1));

        // Chunks other than data are skipped by their stated size and the pad byte after an odd
        // size. Reaching the end of the stream before a data chunk throws.
        while (true) {
            if (inp.read(ckID) != 4) {
                throw new Exception("Wave file format error - Cannot find data chunk");
            }
            if (ckID[0] == 'd' && ckID[1] == 'a' && ckID[2] == 't' && ckID[3] == 'a') {
                //we have a data chunk
                break;
            }
            chunkSize = Swap(inp.readInt());
            inp.skip(chunkSize + (chunkSize & 1));
        }
        // This is the byte length of the sample data, not a sample count.
        dataSize = Swap(inp.readInt());
    }

    /**
     * Reads some samples. The 16 bit data is converted to 8 bit.
     * @param buf Buffer for samples
     * @param offset Offset in buffer for sample placement
     * @param len Number of samples to read
     * @return Number of samples actually read
     */
    public int ReadSamples(byte[] buf, int offset, int len) {
        int ret = 0;

        try {
            // 16-bit input keeps only the high byte, so 0x1234 becomes 0x12. position counts
            // source bytes, 2 per sample.
            if (bitsPerSample != 8) {
                //iterate 2 bytes at a time
                while (len-- > 0) {
                    short x = Swap(inp.readShort());
                    buf[offset++] = (byte)(x>>8);
                    ret++;
                    position +=2;
                }
                return ret;
            }

            //We can do a block read.
            ret = inp.read(buf, offset, len);
            position += ret;
            return ret;
        } catch (IOException e) {
            return ret;
        }
    }

    /**
     * Reads some samples. The 8 bit data is converted to 16 bit.
     * @param buf Buffer for samples
     * @param offset Offset in buffer for sample placement
     * @param len Number of samples to read
     * @return Number of samples actually read
     */
    public int ReadSamples(short[] buf, int offset, int len) {
        int ret = 0;

        try {
            if (bitsPerSample == 16) {
                while (len-- > 0) {
                    short x = Swap(inp.readShort());
                    buf[offset++] = x;
                    ret++;
                    position += 2;
                }
                return ret;
            }

            //convert 8 bit data to 16 bit data.
            //8-bit PCM is unsigned with silence at 128: short s= ((byte - 128) << 8).
            while (len-- > 0) {
                int x = inp.readUnsignedByte() - 128;
                // The byte becomes the high byte: 0xC0 (192) gives 0x4000 (16384).
                buf[offset++] = (short)(x<<8);
                ret++;
                position ++;
                
            }
            return ret;
        } catch (IOException e) {
            return ret;
        }
    }

    private short Swap(short s) {
        // Example: 0x3412 becomes 0x1234.
        return (short) (((s << 8) & 0xff00) | ((s >>> 8) & 0xff));
    }

    private int Swap(int v) {
        // >>> stops the top byte from sign-extending. Example: 0x78563412 becomes 0x12345678.
        return (v >>> 24)
                | (v << 24)
                | ((v << 8) & 0x00ff0000)
                | ((v >> 8) & 0x0000ff00);
    }
}
