/*
 * Runs a finite impulse response filter over a stream of samples. The constructor takes its
 * coefficients from an FIRdef and starts a zeroed ring of the same length. Each AddSample call
 * stores one input and returns the weighted sum of the last length inputs.
 */
package PelleLio;

public class FIR
{
    private FIRdef definition;
    public FIRdef getDefinition() { return definition; }

    int ptr = 0;
    int length = 0;
    double[] ring;
    double[] vals;
    double current = 0;
    public double getCurrent() { return current; }

    public FIR(FIRdef definition)
    {
        this.definition = definition;
        this.length = definition.getVals().length;
        this.vals = definition.getVals();
        this.ring = new double[this.length];
    }

    public double AddSample(double newVal)
    {
        current = 0;
        ring[ptr] = newVal;
        ptr++;
        if (ptr >= length) ptr = 0;

        // After the advance, ptr points at the oldest sample, so vals[0] weights the oldest input
        // and vals[length-1] the newest one.
        int j = ptr;
        for (int i = 0; i < length; i++)
        {
            current += vals[i] * ring[j];
            j++;
            if (j >= length) j = 0;
        }

        return current;
    }
};
