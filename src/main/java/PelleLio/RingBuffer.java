/*
 * Fixed-size circular store of doubles; Add overwrites the slot at ptr and advances ptr modulo
 * count.
 */
package PelleLio;

public class RingBuffer  {
    
    private int count;
    private int ptr;
    private double[] buffer;

    public RingBuffer(int count){
        this.buffer=new double[count];
        this.ptr=0;
        this.count=count;
    }
    
    public void Add(double item)
    {
        buffer[ptr]=item;
        ptr=(ptr+1)%(count);
    }
    
    public int getCount(){
        return count;
    }
    
    /**
     * Index i maps to slot (ptr+1+i) mod count; with count 4 and ptr 2, index 0 reads slot 3 and
     * index 3 reads slot 2.
     */
    public double getItem(int index) throws Exception{
        if(index<0 || index>=count)
            throw new Exception("Index out of bounds");
        return buffer[(ptr+1+index)%(count)];
    }
    
    public void setItem(int index, double value) throws Exception{
        if(index<0 || index>=count)
            throw new Exception("Index out of bounds");
        buffer[(ptr+1+index)%(count)]=value;
    }

}
