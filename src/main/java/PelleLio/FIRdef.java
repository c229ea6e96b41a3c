/*
 * Holds FIR coefficients, either as given or mirrored into a symmetric set.
 */
package PelleLio;

public class FIRdef
{
    private int length;
    private double[] vals;

    public int getLength() { return length; }
    public double[] getVals() { return vals; }

    public FIRdef(double[] vals, boolean mirror, boolean odd)
    {
        if (!mirror)
        {
            length = vals.length;
            this.vals = vals;
        }
        else
        {
            // With odd set, the centre tap is shared: three values a,b,c give five taps a,b,c,b,a,
            // because j=2 writes index 2 twice; without it they give a,b,c,c,b,a.
            length = (vals.length * 2) - (odd ? 1 : 0);
            this.vals = new double[length];

            for (int j = 0; j < vals.length; j++)
            {
                this.vals[j] = vals[j];
                this.vals[length - 1 - j] = vals[j];
            }
        }
    }
};
