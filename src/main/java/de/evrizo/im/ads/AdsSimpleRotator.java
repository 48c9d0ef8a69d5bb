package de.evrizo.im.ads;

import de.evrizo.im.ads.sources.AdsSource;

import java.util.List;

/**
 * Picks a source at random, with a chance proportional to its positive weight.
 */
public class AdsSimpleRotator implements IAdsRotator {

    @Override
    public AdsSource getSuitableSource(List<AdsSource> srcs, int rnd) {
        
    	Logger.d("rotation sources: " + srcs);
    	
        if ( srcs == null || srcs.isEmpty() ) 
            return null;
        
        // check if only one element is in range and has weight > 0, just return it
        if ( srcs.size() == 1 ) {
            AdsSource fst = srcs.get(0);
            // A single source with weight 0 or less falls through to the sum check and gives null.
            if ( fst.getWeight() > 0 ) return fst;
        }
        
		long totalSum = AdsUtils.sumWeights(srcs);
		
        //return null result only if all groups disabled - nothing to show
        if ( totalSum <= 0 ) 
        	return null;
        
        // rand lies in 1..totalSum. With weights 3 and 7, values 1..3 pick the first source and
        // 4..10 pick the second.
        long rand = ( Math.abs(rnd) % totalSum ) + 1;
                
        AdsSource result = null;
        
        for (AdsSource src: srcs) {
            
        	result = src;
        	
        	long weight = src.getWeight();
        	
        	if (weight <= 0) continue; // no weight specified - ignore source
        	
        	rand -= weight; 
        	if ( rand <= 0 ) { // first source goes in range 0 to first Weight
        		break;
        	}
        }
        
        return result;
    }

}
