/*
 * Keeps URLs under generated string ids and hands each one back once: addResponse stores a URL
 * under the next counter value and returns that key, and getResponse returns the URL and drops the
 * entry.
 */
package de.fenrorel.player;

import java.util.HashMap;

//
// responseManager
//
public class responseManager {
    private int m_id = 0;
    private HashMap<String, String> m_map = new HashMap<String, String>();

    //--------------------------------------------------------------------------------------------------
    private static responseManager instance = null;
    public static responseManager getInstance() {
        if( instance == null)
            instance = new responseManager();
        return instance;
    }

    //--------------------------------------------------------------------------------------------------
    public String addResponse(String url) {
        // Ids start at "1" and rise by one per call, so keys never repeat within the process.
        m_id++;
        m_map.put(String.valueOf(m_id), url);
        return String.valueOf(m_id);
    }

    //--------------------------------------------------------------------------------------------------
    public String getResponse(String id) {
        // An unknown id, or one already fetched, yields null.
        String url = m_map.get(id);

        // remove data
        m_map.remove(id);

        return url;
    }
}
