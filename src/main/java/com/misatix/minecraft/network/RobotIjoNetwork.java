package com.misatix.minecraft.network;

import android.content.Context;

/** Turns a scrambled stream signature back into the real one by the cipher setting's steps. */
public class RobotIjoNetwork {

    public RobotIjoNetwork(Context context) {
    }

    public String decipher(String cipher, String s) {
        if (cipher == null || cipher.trim().isEmpty() || s == null || s.isEmpty()) {
            return null;
        }
        StringBuilder sig = new StringBuilder(s);
        for (String step : cipher.trim().split("\\s+")) {
            if (step.equals("r")) {
                sig.reverse();
                continue;
            }
            int n;
            try {
                n = Integer.parseInt(step.substring(1));
            } catch (NumberFormatException e) {
                return null;
            }
            if (n < 0) {
                return null;
            } else if (step.charAt(0) == 's') {
                sig.delete(0, n);
            } else if (step.charAt(0) == 'w') {
                if (sig.length() > 0) {
                    int i = n % sig.length();
                    char c = sig.charAt(0);
                    sig.setCharAt(0, sig.charAt(i));
                    sig.setCharAt(i, c);
                }
            } else {
                return null;
            }
        }
        return sig.toString();
    }
}
