package PelleLio;

/**
 * Selects which preset NBSCFormat.CreateStandard builds.
 */
public enum NBSCStandard {
    
    /**
     * NB_TV Club Standard
     * 48x32 ~12.5 FPS. Monochrome
     */
    NBTV_Club
    
    ,
    
    /**
     * NB_SC Club Standard
     * 48x32 ~12.5 FPS. Colour
     */
    NBSC_Club
    
}
