/*
 * Describes a narrow-band television frame format: picture size, frame rate, optional colour
 * subcarrier, FIR filter definitions for luma and chroma, and line timing derived from these.
 * CreateStandard builds the filters for an NBSCStandard and calls a protected constructor; the two
 * shorter constructors delegate to the nine-argument one, which stores the values and computes
 * line rate, total sync time and sync ratio. The sync and porch durations and the I/Q maxima are
 * static, so every format shares them.
 */
package PelleLio;

public class NBSCFormat {
    
    //Use the FCC values for conversion to RGB.
    private static  double iMax=0.5957;
    private static  double qMax=0.5226;
    
    //All timings in seconds
    private static  double tLineSync=130e-6; //130 us
    private static  double tFrontPorch=20e-6; //20 us
    private static  double tBackPorch=20e-6; //20 us

    
    /**
     * Picture grid; both standards use 32 lines by 48 columns.
     */
    int lines, columns;
    double freqFrameRate;
    
    boolean bColour;
    double freqColourSubCarrier;

    /**
     * Any of these may be null: the monochrome constructor passes null for I, Q and C, and both
     * standards pass null for Y.
     */
    FIRdef firY, firI, firQ, firC;
    
    double freqLineRate;
    double tSyncTot;
    double syncRatio;
    
    public FIRdef getFirQ() {
        return firQ;
    }

    public FIRdef getFirI() {
        return firI;
    }

    public FIRdef getFirY() {
        return firY;
    }
    
    public FIRdef getFirC() {
        return firC;
    }

    public int getLines() {
        return lines;
    }

    public int getColumns() {
        return columns;
    }

    public double getFreqFrameRate() {
        return freqFrameRate;
    }

    public double getFreqColourSubcarrier() {
        return freqColourSubCarrier;
    }

    public double getFreqLineRate() {
        return freqLineRate;
    }

    public double getTSyncTot() {
        return tSyncTot;
    }

    public double getSyncRatio() {
        return syncRatio;
    }

    public boolean getBColour() {
        return bColour;
    }

    public double getIMax() {
        return iMax;
    }

    public double getQMax() {
        return qMax;
    }

    public double getTLineSync() {
        return tLineSync;
    }

    public double getTFrontPorch() {
        return tFrontPorch;
    }

    public double getTBackPorch() {
        return tBackPorch;
    }

    /**
     * Colour form: fixes bColour to true.
     */
    protected NBSCFormat(int lines,int columns,double freqFrameRate,double freqColourSubCarrier,
            FIRdef firY,FIRdef firI,FIRdef firQ, FIRdef firC
            ){
        this(lines, columns, freqFrameRate, true, freqColourSubCarrier, firY, firI, firQ,firC);
    }
    
    /**
     * Monochrome form: bColour false, subcarrier 0 and no I, Q or C filters; getBColour tells the
     * two forms apart.
     */
    protected NBSCFormat(int lines,int columns,double freqFrameRate,FIRdef firY){
        this(lines, columns, freqFrameRate, false, 0, firY, null, null, null);
    }

    protected NBSCFormat(int lines,int columns,double freqFrameRate, boolean bColour,
            double freqColourSubCarrier,FIRdef firY, FIRdef firI,FIRdef firQ,FIRdef firC)
    {
        this.bColour=bColour;
        this.freqColourSubCarrier=freqColourSubCarrier;
        this.lines=lines;
        this.columns=columns;
        this.freqFrameRate=freqFrameRate;
        this.firY=firY;
        this.firI=firI;
        this.firQ=firQ;
        this.firC=firC;
        // Lines per second; for both standards 32 × 12.5 = 400 Hz, a 2.5 ms line period.
        freqLineRate=lines*freqFrameRate;
        // Sync plus both porches: 130 + 20 + 20 = 170 µs.
        tSyncTot=tLineSync+tFrontPorch+tBackPorch;
        // Fraction of each line period taken by sync and porches: 170e-6 × 400 = 0.068, or 6.8% of
        // the 2.5 ms line.
        syncRatio=tSyncTot*freqLineRate;
    }
    
    /**
     * A null standard makes the switch throw NullPointerException, and a value without a case
     * throws the generic Exception.
     */
    public static NBSCFormat CreateStandard(NBSCStandard standard) throws Exception{
        
        switch(standard){

            case NBSC_Club:
            {
                // The tap arrays and both boolean flags are passed to FIRdef unchanged and
                // interpreted there.
                FIRdef firI=new FIRdef(
                    //Taps
                    new double[]{
                        0.001330051,-0.0108258 ,-0.0149496 ,-0.02147223,-0.02658644,
                        -0.027898  ,-0.02334645,-0.01158104,0.007564428 ,0.03284321,0.06157538,
                        0.09010616 ,0.1143604 ,0.130637  ,0.1363702
                        },
                    true,true);

                FIRdef firQ=new FIRdef(
                    //Taps
                    new double[]{
                        0.005836491,-0.003007716, -0.00553973 , -0.009410952, -0.01402245,
                        -0.01860692 ,-0.02224787, -0.02394415, -0.02275826, -0.0179473,-0.009125926,
                        0.003648185 ,0.01979324 ,0.03824467 ,0.05751361 ,0.07588688,
                        0.09159245 ,0.1030792 ,0.1091321},
                    true,false);
                
                //band
                FIRdef firC=new FIRdef(
                    //Taps
                    new double[]{
                        -0.009999751,-0.005298069,0.01383776,-0.004427622,0.0002174065,
                        -0.008244989,-0.01482101,0.0503435,0.0003705542,-0.1040413,0.06795045,
                        0.1136582,-0.1567076,-0.05014636,0.1983045},
                        true,true);
                
                // Colour format with a 15 kHz subcarrier, 37.5 times the 400 Hz line rate; the Y
                // filter is null.
                return new NBSCFormat(32, 48, 12.5, 15000, null, firI, firQ,firC);
            }//case
            
            case NBTV_Club:
            {
                FIRdef firY=null;
                
                // Monochrome format with the same geometry and frame rate, built with a null Y
                // filter.
                return new NBSCFormat(32, 48, 12.5, firY);
            }
            default:
                throw new Exception("Unrecognised standard");
                
        }//switch
        
        
    }//CreateStandard
    
}
