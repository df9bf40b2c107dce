/*
 * Hashes a fixed key string with MD5 and returns it as 32 lowercase hex characters, the value both
 * POST helpers in Volley send as a header.
 */
package dev.velsalio.lumawiptv.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {

    public static String hashApiKey(){
        return md5("YOUR_API_KEY");
    }

    public static String md5(String apiKey) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        md.update(apiKey.getBytes(), 0, apiKey.length());
        // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints as 31
        // characters; the loop pads back to the full 32 hex digits of a 128-bit digest.
        String md5 = new BigInteger(1, md.digest()).toString(16);
        while(md5.length() < 32){
            md5 = "0" + md5;
        }
        return md5;
    }
}
