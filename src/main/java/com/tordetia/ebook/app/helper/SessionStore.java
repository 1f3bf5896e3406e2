/*
 * Keeps arbitrary objects under string keys in a process-wide HashMap reached through a lazily
 * created singleton, plus a separate shelfNoCache flag. Values live only in memory for as long as
 * the process runs.
 */
package com.tordetia.ebook.app.helper;

import java.util.HashMap;
import java.util.Map;

public class SessionStore {

	/**
	 * Static, but created by the constructor; since put and get are instance methods, it exists
	 * before any of them can run.
	 */
	private static Map<String, Object> cache = null;

	private static SessionStore instance;
	
	/**
	 * Defaults to false and is kept outside the map, so remove and contains do not touch it.
	 */
	private boolean shelfNoCache;
	
    private SessionStore() {
    	cache = new HashMap<String, Object>();
    }
    
    public static SessionStore getInstance() {
		if (instance == null) {
			synchronized (SessionStore.class) {
				if (instance == null) {
					instance = new SessionStore();
				}
			}
		}
		return instance;
	}
    
    /**
     * A second put with the same key replaces the earlier value.
     */
    public void put(String key, Object obj) {
    	cache.put(key, obj);
    }
    
    /**
     * Returns null both for a missing key and for a key stored with null; contains tells the two
     * apart.
     */
    public Object get(String key) {
    	if (cache.containsKey(key)) {
    		return cache.get(key);
    	} else {
    		return null;
    	}
    }
    
    public void remove(String key) {
    	if (cache.containsKey(key)) {
    		cache.remove(key);
    	}
    }
    
    public boolean contains(String key) {
    	return cache.containsKey(key);
    }
    
    public boolean isShelfNoCache() {
    	return shelfNoCache;
    }
    
    public void setShelfNoCache(boolean value) {
    	this.shelfNoCache = value;
    }
}
