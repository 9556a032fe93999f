/*
 * Restores a Base64 key string from a scrambled constant. Get returns deshuffleKey's output, which
 * interleaves the constant's four equal quarters. shuffleKey performs the reverse scramble, so a
 * string whose length is a multiple of four comes back unchanged after shuffleKey followed by the
 * deshuffle.
 */
package com.sylarix.barnyarn;

public class PublicKey
{
	private static final String BASE64PUBLICKEY_SHUFFLED =
		"MIBh9AAAMCAmuq+JAsSah4uG/xdENOEacUvoSH9DB2mG2kAexarSIKURyXZTiPUSS0NWlX+y/fXpIHFycQRcTYUyIMFAN0vATAIAki0EO8IKEOOITs/0/RetXKrr1K+eCho+AP5n+yu09PJQMr7fQoJpnOMMIYYaxAjv0oN9vLdCK/Sv7r0sGSjqbG5blqNDK1IAIjgkwQAQIgQ8gImhvONpqGwV0znYqE1sthHvbAqY+nM1aMVO0u3SF8V1I7Y7Rfww4uyxKHzP8zoSYF4/uDkNW/BaaotBi1EBQQBNqGBFCABCAVlXW9kBRN+U6ecgk2xO2zXg6il+cD2YJEIdSSv4SihS6WBq0jBKDcrj8QSU90Muwv3yvacoJE0KXxIghHorOkDB";

	public static String Get()
	{
		return deshuffleKey();
	}

	private static String deshuffleKey()
	{
		String key = "";
		// Quarter start offsets: for length 8, segBoff=2, segCoff=4 and segDoff=6. The loop never
		// reads the length%4 trailing characters.
		int segBoff = BASE64PUBLICKEY_SHUFFLED.length()/4;
		int segCoff = segBoff*2;
		int segDoff = segBoff*3;
		
		for(int i=0;i < segBoff;i++)
		{
			key += BASE64PUBLICKEY_SHUFFLED.charAt(i);
			// Quarters are read in the order A, C, B, D because shuffleKey put original positions
			// 0, 2, 1 and 3 mod 4 into A, B, C and D. For example, "abcdefgh" shuffles to
			// "aecgbfdh", and i=0 yields a, b, c, d.
			key += BASE64PUBLICKEY_SHUFFLED.charAt(i+segCoff);
			key += BASE64PUBLICKEY_SHUFFLED.charAt(i+segBoff);
			key += BASE64PUBLICKEY_SHUFFLED.charAt(i+segDoff);
		}

		return key;
	}

	public static String shuffleKey(String key)
	{
		String key_segA=""; //the 1/4 of the key
        	String key_segB=""; //the 1/4 of the key
        	String key_segC=""; //the 1/4 of the key
        	String key_segD=""; //the 1/4 of the key
        	String key_odd=""; //odd-indexed half
        	String key_even=""; //even-indexed half
        
        // splitting into halves
        
        for(int i=0;i<key.length();i++)
            {
            if (i%2 == 0)
            {
            key_even+=key.charAt(i);
            } else {
            key_odd+=key.charAt(i);
            }            
            }
        
        
        // splitting into quarters
        
        for(int i=0;i<key_even.length();i++)
            {
            // The even-indexed characters split again: A gets original positions 0 mod 4 and B
            // gets positions 2 mod 4, while the odd half below yields positions 1 and 3 mod 4.
            if (i%2 == 0)
            {
            key_segA+=key_even.charAt(i);
            } else {
            key_segB+=key_even.charAt(i);
            }            
            }        
        
        
        for(int i=0;i<key_odd.length();i++)
            {
            if (i%2 == 0)
            {
            key_segC+=key_odd.charAt(i);
            } else {
            key_segD+=key_odd.charAt(i);
            }            
            }
        
		return key_segA.concat(key_segB).concat(key_segC).concat(key_segD);
	}
}
