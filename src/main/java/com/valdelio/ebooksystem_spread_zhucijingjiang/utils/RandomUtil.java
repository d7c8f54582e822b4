/*
 * Returns a random int from a generator seeded with the current millisecond time.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

import java.util.Random;

public class RandomUtil {
    public static int getRandomInt(int maxValue) {
        long times = System.currentTimeMillis();
        Random rand = new Random(times);
        // A positive bound gives 0 to maxValue-1; zero or a negative value asks for an unbounded
        // int passed through Math.abs.
        if ( maxValue > 0 ) {
        	return rand.nextInt(maxValue);
        } else {
        	return Math.abs(rand.nextInt());
        }
    }	
}
