/*
 * Removes unwanted lines from SDP text: it splits on CRLF, keeps only lines containing none of the
 * given substrings, joins them with CRLF and strips NUL characters.
 */
package org.bralelix.awebrtc;

import java.util.List;

public class SdpManager {
    /**
     * Every kept line gets a trailing CRLF, the last one included. Example: key "a=ssrc" turns
     * "v=0\r\na=ssrc:1" into "v=0\r\n".
     */
    public static String removeStringContainSubstring (String sdp, String key ) {

        String[] sdp_lines = sdp.split("\\r\\n");
        StringBuilder sdp_edit = new StringBuilder();

        for(String line: sdp_lines) {
            // add line (no key)
            if (!line.contains(key) ) {
                sdp_edit.append(line);
                sdp_edit.append("\r\n");
            }
        }
        return sdp_edit.toString().replace("\0", "");
    }

    public static String removeStringContainSubstring (String sdp, List<String> keys ) {

        String[] sdp_lines = sdp.split("\\r\\n");
        StringBuilder sdp_edit = new StringBuilder();

        for(String line: sdp_lines) {
            // A line is dropped if it contains any one of the keys, so an empty keys list keeps
            // every line.
            Boolean isContain = false; // add line only if all key is false
            for (String key: keys){
                if(line.contains(key)) isContain = true;
            }
            if (!isContain ) {
                sdp_edit.append(line);
                sdp_edit.append("\r\n");
            }
        }
        return sdp_edit.toString().replace("\0", "");
    }
}
