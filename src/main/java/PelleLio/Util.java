package PelleLio;

public class Util {
    
    /**
     * Returns a number in radians.
     * The angle is first reduced modulo 360.
     * @param deg In degrees
     */
    public static double Rad(double deg){
        // Java % keeps the sign, so -450 degrees becomes -90, giving -π/2.
        return (Math.PI * (deg%360)/180);
    }
}
