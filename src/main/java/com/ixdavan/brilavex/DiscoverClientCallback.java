/*
 * Defines what a client implements to receive similarity lookup results, each a list of strings
 * tagged with its query id, and network errors passed as a Throwable.
 */
package com.ixdavan.brilavex;

import java.util.ArrayList;

/**
 * Receives the results of similarity lookups and network errors.
 *
 */
public interface DiscoverClientCallback
{
    /**
     * The queryId lets a caller match each result list to the request it made.
     */
    public void similarByGNIdCallback(String queryId, ArrayList<String> result);
    
    public void similarByTrackNameCallback(String queryId, ArrayList<String> result);
    
    public void similarByArtistIdCallback(String queryId, ArrayList<String> result);
    
    public void similarByArtistNameCallback(String queryId, ArrayList<String> result);
    
    public void similarByPrimaryMoodIdCallback(String queryId, ArrayList<String> result);

    public void onNetworkError(Throwable throwable);
}
