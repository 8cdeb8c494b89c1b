/*
 * Hands out UniqueValueIterators over blocks of INCREMENT consecutive numbers, with one counter
 * for message type 1 and a shared one for every other type, stored per user through the database
 * adapter. Each counter is loaded on first use, and every request reserves the next block and
 * saves the new start at once. The prefix is fetched once from the user session. All mutable state
 * is touched only inside synchronized methods of the single instance.
 */
package com.brirador.basketserver;

import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.Log;
import com.brirador.utils.db.SessionFactory;
import com.brirador.zclasses.UniqueValueIterator;

/**
 * UniqueValuesIterator source.  This class creates 
 *  UniqueValueIterators
 *
 * @see com.brirador.zclasses.UniqueValueIterator
 */
public final
class UniqueValuesIteratorSource {
    
    
    // Singleton
    private static UniqueValuesIteratorSource singleton;
    
    /**
     * Start of the next block for each counter; -1 means it has not yet been loaded from the
     * database.
     */
    private int[] lowerBounds = new int[] { -1, -1 };
    private String prefix;
    
    private static final int ORDER_INDEX = 0;
    private static final int OTHER_INDEX = 1;
    
    // Maximum number that can be assigned to UniqueValueIterator.
    public static final int MAXIMUM = 1000000000;  // billion limit
    
    //Increment value
    public static final int INCREMENT = 5000;
    
    public static synchronized UniqueValuesIteratorSource getInstance() {
        if(singleton == null) 
            singleton = new UniqueValuesIteratorSource();
        
        return singleton;
    }
    
    /*
     * Constructor needs to be private
     */
    private UniqueValuesIteratorSource() { }
    
    public synchronized UniqueValueIterator createUniqueValueIterator(IDBServerAdapter db,
                                                                      short           messageType) 
            throws Exception {
        
        // Type 1 maps to ORDER_INDEX and every other type to OTHER_INDEX, which agrees with the
        // rewrite to type 2 below.
        final int index = ( messageType == 1
                            ? ORDER_INDEX
                            : OTHER_INDEX );
        
        if (messageType != 1 &&
            messageType != 2) {
            
            Log.notice(UniqueValuesIteratorSource.class.getSimpleName(),
                       "createUniqueValueIterator",  
                       String.format("All messagetypes other than messageType: %d will be interpreted as messageType: %d",
                                     (short) 1,  
                                     (short) 2));
            
            // Only message types 1 and 2 are kept apart; all others are treated as message type 2
            messageType = 2;
        }
        
        // Each counter is read from the database only once; afterwards the in-memory value leads
        // and the database is only written.
        if ( lowerBounds[index] < 0)
            obtainLowerBound(db, messageType, index);

        // the lower bound of the batch after this one
        int upperBounds = lowerBounds[index] + INCREMENT;
        
        // Wrap example: start 999,996,000 gives 1,000,001,000, above MAXIMUM, so the block
        // restarts at 0 and ends before 5,000. Start 999,995,000 gives exactly MAXIMUM, which is
        // still allowed.
        if( upperBounds > MAXIMUM) {
            lowerBounds[index] = 0;
            upperBounds = lowerBounds[index] + INCREMENT;            // grab another batch
        }
        
        if (prefix == null)
            obtainPrefix();
        
        // Passing upperBounds - 1 keeps blocks from overlapping: start 10,000 gives 10,000 and
        // 14,999, and the next block begins at 15,000.
        UniqueValueIterator uviSource = new UniqueValueIterator(prefix,
                                                                lowerBounds[index],
                                                                upperBounds - 1 );
        lowerBounds[index] = upperBounds;
        // If saving throws, the exception reaches the caller after the in-memory start has already
        // advanced, so that block is skipped rather than handed out twice.
        saveLowerBound(db, messageType, index);
        return uviSource;
    }
    
    private void obtainPrefix()
            throws Exception {
        prefix = SessionFactory.getUserSession().getUniqueValuePrefix( ZConnection.getInstance().getUserProfile().getUserId() );
    }
    
    private void obtainLowerBound(IDBServerAdapter db, short messageType, int index) 
    	throws Exception  {       		
        // The stored start is keyed by the current user's id and the normalized message type.
        lowerBounds[index] = db.getUniqueValue( ZConnection.getInstance().getUserProfile().getUserId(), messageType );
    }
    
    private void saveLowerBound(IDBServerAdapter db, short messageType, int index) 
        throws Exception {
        db.setUniqueValue( ZConnection.getInstance().getUserProfile().getUserId(), messageType, lowerBounds[index] );
    }
}
