package de.brireria.functions;

import org.json.JSONObject;

public interface SWEventManagerNotifier {
    
    /**
     * Gets called by the SWEventManager after authenticating
     * with the current global event. 
     * 
     * @param status the event status read from the server, 0 if none
     */
    void eventManagerDidAuthenticateWithStatus(int status, JSONObject json);
    
    /**
     * Gets called by the SWEventManager after requesting the team highscores. 
     */
    void eventManagerGatheredTeamScores(int status, long TeamARealScore, long TeamBRealScore);
    
    /**
     * Gets called by the SWEventManager after trying to fetch the external URL.
     * Returns the URL or NULL if failed
     */
    void eventManagerGotURLString(String urlString);

    /**
     * Gets called by the SWEventManager after trying to fetch the message.
     * Returns the Message or NULL if failed
     */
    void eventManagerDidGetMessage(String message);

    /**
     * Gets called by the SWEventManager after trying to fetch the quabelia credpack amounts.
     * Returns the amounts or NULL if failed
     */
    void eventManagerDidGetShopPackAmounts(JSONObject amountsJSON);
    
}
