package com.brirador.basketserver;

import com.brirador.utils.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The UserTopicCollection is a simple map of user topic event registrations.
 *
 */
public class UserTopicCollection {
    private static final String classname = "UserTopicCollection"; 
    
    //Singleton
    private static UserTopicCollection user_topic_collection = new UserTopicCollection();
    
    // Collection of users that monitor a fixed set of topics
    Map<String, Set> topicToUsersMap = Collections.synchronizedMap(new HashMap<String, Set>());
    
    public static UserTopicCollection getInstance() { return user_topic_collection; }
    
    //Construct a default instance.
    public UserTopicCollection() { super(); }
    
    //Returns the list of users associated with a topic.
    public String[] getAssociatedUsersByTopic(String topic) {
        Set usersSet = (Set) topicToUsersMap.get(topic);
        
        if (usersSet == null)
            return new String[0];
        
        return (String[]) usersSet.toArray(new String[0]);
    }
    
    //Adds a user topic registration entry.
    protected void registerUserTopicEvent(String userid, String[] topics) throws Throwable {
        synchronized(topicToUsersMap) {
            for (String topic : topics) {
                
                if (topicToUsersMap.containsKey(topic)) {
                    // Add the user to the set of users associated with the topic
                    Set usersSet = (Set) topicToUsersMap.get(topic);
                    usersSet.add(userid);
                    
                    //Trace out current user's topic list.
                    trace("register", userid, topic);
                } else {
                    // Add the user to this new topic and associate with this event
                    Set usersSet = Collections.synchronizedSet(new HashSet());
                    usersSet.add(userid);
                    topicToUsersMap.put(topic, usersSet);
                    
                    //Trace out current user's topic list.
                    trace("register", userid, topic);
                }
            }
        } // synchronized end
    }
    
    //Traces out a user topic registration entry.
    private void trace(String type, String userid, String topic) {
        StringBuffer sb = new StringBuffer();
        sb.append(type)
          .append(' ')
          .append(userid)
          .append('=')
          .append(topic)
          .append('.');
        
        String message = sb.toString();
        Log.info(classname, "trace", message);
    }
    
    // Remove a user from a topic 
    protected void unregisterUserTopicEvent(String userid, String[] topics) throws Throwable {
        synchronized(topicToUsersMap) {
            for (String topic : topics) {
                if (topicToUsersMap.containsKey(topic)) {
                    // Remove the user from the set of users associated with the topic
                    Set usersSet = (Set) topicToUsersMap.get(topic);
                    usersSet.remove(userid);
                    
                    //Trace out current user's topic list.
                    trace("unregister", userid, topic);
                    
                    // If there are no more users, just remove the topic
                    if (usersSet.size() == 0)
                        topicToUsersMap.remove(topic);
                }
            } 
        }
    }
}
