package de.evrizo.im.ads;

import de.evrizo.im.ads.sources.AdsSource;

import java.util.List;

public class AdsUtils {

	/**
	 * Method calculates sum of positive weights of the entities from {@param srcs} list.
	 * @param srcs list of ads source entities. 
	 * @return SUM(all positive weights from {@param srcs})
	 */
    public static int sumWeights(List<AdsSource> srcs) {
        // Only positive weights count, matching the rotator, which skips the others. A null or
        // empty list gives 0.
        int totalSum = 0;
        
        if (srcs == null || srcs.size() == 0) return 0;
        
        for ( AdsSource src : srcs ) {
        	long weight = src.getWeight();
            if ( weight > 0 ) totalSum += weight;
        }
        
        return totalSum;
    }
    
}
