/*
 * Keeps per-client, reentrant locks on string IDs in three separate maps for baskets, tickets and
 * messages, plus an allLocked flag that blocks all new locking. Every method that touches the maps
 * is synchronized on the instance. Waiting uses wait on that same monitor, and unlock, unlockAll,
 * forceUnlock, basketDeleted and clientDisconnected call notifyAll to wake waiters. When the same
 * client locks an ID again, the entry's count rises; unlock lowers it and removes the entry at
 * zero. Basket locks also record the locking thread, so another thread of the same client is
 * refused. As a BasketCollectionListener, the manager drops basket locks for deleted baskets.
 */
package com.brirador.basketserver;

import com.brirador.base.Basket;
import com.brirador.base.BasketEvent;
import com.brirador.utils.BasketCollectionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class manages locks of baskets by clients (users).
 * 
 */
public class LockManager implements BasketCollectionListener
{
	//inner class
	//true while any object is locked
	private final Condition LOCK_ALL_CONDITION=new Condition()
	{
		// lockAll waits while this holds, so the global lock is granted only once every map is
		// empty.
		public boolean test()
		{
			return lockedBaskets.size()>0||lockedTickets.size()>0||lockedMessages.size()>0;
		}
	};
	//test if All has been locked
	private final Condition ALL_LOCKED_CONDITION=new Condition()
	{
		public boolean test()
		{
			return allLocked;
		}
	};
	//define Lock type
	public static final class LockType
	{
		private LockType()
		{
		}

		public static final LockType BASKET=new LockType();
		public static final LockType TICKET=new LockType();
		public static final LockType MESSAGE=new LockType();
	}
	//define Lock object; serializable, as getLockedBaskets hands copies of it to remote clients
	private static class LockValue implements Cloneable,Serializable
	{
		private String clientID;
		/**
		 * Starts at 1 because creating the entry is itself the first lock.
		 */
		private int counts=1;
		/**
		 * Transient, and clone does not copy it, so copies handed out by getLockedBaskets never
		 * carry a thread.
		 */
		private transient Thread thread; //thread holding a basket lock, so that other threads of the same user have to wait

		public LockValue(String clientID)
		{
			this.clientID=clientID;
		}

		public LockValue(String clientID,int counts)
		{
			this.clientID=clientID;
			this.counts=counts;
		}

		public boolean isZero()
		{
			return counts==0;
		}

		public void increment()
		{
			counts++;
		}

		public void decrement()
		{
			counts--;
			//just in  case the decrement is called too many times
			if(counts<0) counts=0;
		}

		public String getClientID()
		{
			return clientID;
		}

		public Object clone()
		{
			return new LockValue(clientID,counts);
		}

		public Thread getThread()
		{
			return thread;
		}

		public void setThread(Thread thread)
		{
			this.thread=thread;
		}
	}
	//inner class
	private static class LockedMapContainsObjectID implements Condition
	{
		private Map lockedMap;
		private String objectID;
		private String clientID;

		/**
		 * Returns true when the caller must keep waiting. That is the case when another client
		 * holds the ID, or the same client holds it from a different recorded thread. Ticket and
		 * message entries have no thread, so the same client never waits for them.
		 */
		public boolean test()
		{
			LockValue lockValue=(LockValue)lockedMap.get(objectID);

			if(lockValue==null)
			{
				//not an error
				return false;
			}

			if(lockValue.getClientID().equals(clientID))
			{
				if(lockValue.getThread()!=null)
				{
					return lockValue.getThread()!=Thread.currentThread(); //wait only if it is same user but not the same thread, otherwise do not wait
				}
				else return false; // do not wait if thread is not defined
			}
			else return true; //other user has locked it, so wait
		}

		public LockedMapContainsObjectID(Map lockedMap,String objectID,String clientID)
		{
			this.lockedMap=lockedMap;
			this.objectID=objectID;
			this.clientID=clientID;
		}
	}
	//inner class
	private static class LockedMapContainsObjectIDArray implements Condition
	{
		private String [] objectID;
		private String clientID;
		private Map lockedMap;

		public LockedMapContainsObjectIDArray(String [] objectID,String clientID,Map lockedMap)
		{
			this.objectID=objectID;
			this.clientID=clientID;
			this.lockedMap=lockedMap;
		}

		/**
		 * Any single blocking ID makes the whole array wait. IDs with no entry are simply skipped.
		 */
		public boolean test()
		{
			for(int i=objectID.length-1;i>=0;i--)
			{
				String objID=objectID[i];

				LockValue lockValue=(LockValue)lockedMap.get(objID);

				if(lockValue!=null)
				{
					if(!lockValue.getClientID().equals(clientID)) return true; //wait because other user has locked it
					else if(lockValue.getThread()!=null&&lockValue.getThread()!=Thread.currentThread()) //if not same thread, same user, wait
						return true; //same user, with differnet treads, wait				
				}
			}
			return false;
		}
	}

	private Map lockedBaskets=new HashMap<String,LockValue>();
	private Map lockedTickets=new HashMap<String,LockValue>();
	private Map lockedMessages=new HashMap<String,LockValue>();
	private boolean allLocked=false;

	/**
	 * Only a null lockType reaches the exception, since no other LockType instances can be
	 * created.
	 */
	private Map getLockedMap(LockType lockType)
	{
		if(lockType==LockType.BASKET) return lockedBaskets;
		else if(lockType==LockType.TICKET) return lockedTickets;
		else if(lockType==LockType.MESSAGE) return lockedMessages;
		else throw new RuntimeException("Unknown LockType.");
	}

	/**
	 * A timeout of 0 means no waiting: the call fails at once if another client or thread holds
	 * the basket.
	 */
	public synchronized boolean lock(String clientID,String basketID)
	{
		return lock(clientID,basketID,LockType.BASKET,0L);
	}

	public synchronized boolean lock(String clientID,String basketID,long timeOut)
	{
		return lock(clientID,basketID,LockType.BASKET,timeOut);
	}

	public synchronized boolean lock(String clientID,String objectID,LockType lockType)
	{
		return lock(clientID,objectID,getLockedMap(lockType),lockType,0L);
	}

	public synchronized boolean lock(String clientID,String objectID,LockType lockType,long timeOut)
	{
		return lock(clientID,objectID,getLockedMap(lockType),lockType,timeOut);
	}
	//utility for lock
	private synchronized boolean waitWhileCondition(Condition condition,long timeOut)
	{
		if(!condition.test()) return true;
		boolean result=true;
		long endTime=System.currentTimeMillis()+timeOut;

		do
		{
			if(timeOut>0L)
				try
				{
					wait(timeOut);
				}
				catch(InterruptedException e)
				{
				} /*do nothing*/
			timeOut=endTime-System.currentTimeMillis();
			result=condition.test();
		}
		while(result&&timeOut>0);

		if(result)
			return false;
		else return true;
	}

	/**
	 * With no timeout, a set allLocked fails immediately. Otherwise the call waits up to timeOut
	 * for unlockAll.
	 */
	private synchronized boolean waitWhileAllLocked(long timeOut)
	{
		if(allLocked)
		{
			if(timeOut<=0L)
				return false;
			else if(!waitWhileCondition(ALL_LOCKED_CONDITION,timeOut))
				return false;
		}

		return true;
	}

	/**
	 * Null client or object IDs are refused. With a positive timeout, the wait also watches
	 * allLocked, because lockAll may be granted while this call is waiting on the object.
	 */
	private synchronized boolean lock(String clientID,String objectID,Map lockedMap,LockType lockType,long timeOut)
	{
		if(clientID==null||objectID==null) return false;

		if(!waitWhileAllLocked(timeOut)) return false;

		if(timeOut>0L)
		{
			final Condition objectCondition=new LockedMapContainsObjectID(lockedMap,objectID,clientID);
			Condition condition=new Condition()
			{
				public boolean test()
				{
					return allLocked||objectCondition.test();
				}
			};
			if(!waitWhileCondition(condition,timeOut)) return false;
		}

		// The map is read here in every case, because with a timeout of 0 no wait has checked the
		// current holder.
		LockValue lockValue=(LockValue)lockedMap.get(objectID);

		if(lockValue==null)
		{
			lockValue=new LockValue(clientID);
			//remember which thread has locked it, so that other threads cannot use the same lock
			if(lockType==LockType.BASKET)
			{
				lockValue.setThread(Thread.currentThread()); //set current thread only for locking basket
			}
			lockedMap.put(objectID,lockValue);
			return true;
		}
		else if(lockValue.getClientID().equals(clientID)) //if same user, need to check if thread is the same
		{
			//same user, but different thread: return false
			if(lockValue.getThread()!=null&&Thread.currentThread()!=lockValue.getThread()) return false;

			lockValue.increment();
			return true;
		}
		else return false;
	}

	public synchronized boolean lock(String clientID,String [] basketID)
	{
		return lock(clientID,basketID,LockType.BASKET);
	}

	public synchronized boolean lock(String clientID,String [] objectID,LockType lockType)
	{
		return lock(clientID,objectID,getLockedMap(lockType),lockType,0L);
	}

	public synchronized boolean lock(String clientID,String [] objectID,LockType lockType,long timeOut)
	{
		return lock(clientID,objectID,getLockedMap(lockType),lockType,timeOut);
	}

	/**
	 * All IDs are checked before any is locked, under one monitor hold, so the call locks either
	 * all of them or none. The per-ID calls use timeout 0 and cannot be refused for allLocked,
	 * which was already found clear. A duplicate ID ends up with count 2, and null IDs are skipped
	 * by the single-ID lock.
	 */
	private synchronized boolean lock(String clientID,String [] objectID,Map lockedMap,LockType lockType,long timeOut)
	{
		if(clientID==null) return false;

		if(!waitWhileAllLocked(timeOut)) return false;

		if(timeOut>0L)
		{
			final Condition objectCondition=new LockedMapContainsObjectIDArray(objectID,clientID,lockedMap);
			Condition condition=new Condition()
			{
				public boolean test()
				{
					return allLocked||objectCondition.test();
				}
			};
			if(!waitWhileCondition(condition,timeOut)) return false;
		}

		for(int i=objectID.length-1;i>=0;i--)
		{
			String objID=objectID[i];

			LockValue lockValue=(LockValue)lockedMap.get(objID);

			//fail if any of them is locked by another user or by another thread
			if(lockValue!=null)
				if(!lockValue.getClientID().equals(clientID)
						||(lockValue.getThread()!=null&&Thread.currentThread()!=lockValue.getThread())) return false;
		}

		for(int i=objectID.length-1;i>=0;i--)
		{
			String objectId=objectID[i];
			lock(clientID,objectId,lockedMap,lockType,0);
		}
		return true;
	}

	public synchronized boolean lockAll()
	{
		return lockAll(0L);
	}


	/**
	 * The flag has no owner: a repeated lockAll succeeds at once, and any caller's unlockAll
	 * clears it. With timeout 0, the call fails if any lock is held.
	 */
	public synchronized boolean lockAll(long timeOut)
	{
	  	if(allLocked) return true;
		if(!waitWhileCondition(LOCK_ALL_CONDITION,timeOut)) return false;
		allLocked=true;
		return true;
	}

	public synchronized void unlockAll()
	{
		allLocked=false;
		notifyAll();
	}

	public synchronized void unlock(String clientID,String basketID)
	{
		unlock(clientID,basketID,LockType.BASKET);
	}

	public synchronized void unlock(String clientID,String objectID,LockType lockType)
	{
		unlock(clientID,objectID,getLockedMap(lockType),true);
	}

	/**
	 * Only the holding client's call has any effect. No thread check is made here, and waiters are
	 * woken only when the entry is actually removed.
	 */
	private synchronized void unlock(String clientID,String basketID,Map lockedMap,boolean notify)
	{
		LockValue lockValue=(LockValue)lockedMap.get(basketID);
		if(lockValue==null) return;
		if(lockValue.getClientID().equals(clientID))
		{
			lockValue.decrement();
			if(lockValue.isZero())
			{
				lockedMap.remove(basketID);
				if(notify) notifyAll();
			}
		}
	}

	public synchronized void unlock(String clientID,String [] basketID)
	{
		unlock(clientID,basketID,LockType.BASKET);
	}

	public synchronized void unlock(String clientID,String [] objectID,LockType lockType)
	{
		unlock(clientID,objectID,getLockedMap(lockType));
	}

	/**
	 * Each per-ID unlock skips notification, so waiters are woken once after the whole array is
	 * processed.
	 */
	private synchronized void unlock(String clientID,String [] objectID,Map lockedMap)
	{
		for(int i=objectID.length-1;i>=0;i--)
		{
			String objectId=objectID[i];
			unlock(clientID,objectId,lockedMap,false);
		}
		
		notifyAll();
	}

	public void basketAdded( BasketEvent e ){}

	//unlocks baskets when they are deleted
	public synchronized void basketDeleted(BasketEvent e)
	{
		Basket [] baskets=e.getBaskets();

		for(int i=baskets.length-1;i>=0;i--)
		{
			lockedBaskets.remove(baskets[i].getID());
		}

		notifyAll();
	}

	//unlocks all baskets and tickets if user is disconnected.
	public synchronized void clientDisconnected(String clientID)
	{
		removeFromMap(lockedBaskets,clientID);
		removeFromMap(lockedTickets,clientID);

		notifyAll();
	}

	//removes all locks held by the client from the map
	private synchronized void removeFromMap(Map lockedMap,String clientID)
	{
		if(clientID==null||lockedMap==null) return;

		for(Iterator entryIterator=lockedMap.entrySet().iterator();entryIterator.hasNext();)
		{
			Map.Entry entry=(Map.Entry)entryIterator.next();
			LockValue lockValue=(LockValue)entry.getValue();

			if(lockValue==null) continue;
			if(!clientID.equals(lockValue.getClientID())) continue;

			entryIterator.remove();
		}
	}

	/**
	 * Returns a snapshot of cloned values, so callers cannot change live counts. The clones carry
	 * no thread.
	 */
	public synchronized Map getLockedBaskets()
	{
		Map map=new HashMap();

		for(java.util.Iterator it=lockedBaskets.entrySet().iterator();it.hasNext();)
		{
			Map.Entry entry=(Map.Entry)it.next();

			LockValue value=(LockValue)entry.getValue();

			if(value!=null)
			{
				value=(LockValue)value.clone();
			}

			map.put(entry.getKey(),value);
		}

		return map;
	}

	/**
	 * Returns lock objects that are being locked during the given moment.
	 */
	public synchronized LockedObjects getLockedObjects()
	{
		LockedObjects lockedObjects=new LockedObjects();

		lockedObjects.setLockedBasketIDList(createLockedObjectsList(lockedBaskets));
		lockedObjects.setLockedMessageIDList(createLockedObjectsList(lockedMessages));
		lockedObjects.setLockedTicketIDList(createLockedObjectsList(lockedTickets));

		return lockedObjects;
	}

	/**
	 * Builds one LockedItem per entry, pairing the object ID with the client that holds it.
	 */
	private List createLockedObjectsList(Map map)
	{
		List list=new ArrayList();

		Iterator it=map.entrySet().iterator();

		while(it.hasNext())
		{
			Map.Entry entry=(Map.Entry)it.next();

			String objectID=(String)entry.getKey();

			LockValue lockValue=(LockValue)entry.getValue();

			list.add(new LockedObjects.LockedItem(objectID,lockValue.getClientID()));
		}

		return list;
	}

	/**
	 * Removes the listed IDs outright, ignoring their owner and count, then wakes all waiters.
	 */
	public synchronized void forceUnlock(LockedObjects lockedObjects)
	{
		removeAll(lockedBaskets,lockedObjects.getLockedBasketIDList());
		removeAll(lockedMessages,lockedObjects.getLockedMessageIDList());
		removeAll(lockedTickets,lockedObjects.getLockedTicketIDList());

		notifyAll();
	}

	private void removeAll(Map lockedMap,List objectIDsList)
	{
		if(lockedMap==null||objectIDsList==null) return;

		for(int i=objectIDsList.size()-1;i>=0;i--)
		{
			LockedObjects.LockedItem lockedItem=(LockedObjects.LockedItem)objectIDsList.get(i);

			lockedMap.remove(lockedItem.getId());
		}
	}

	//static inner interface
	private static interface Condition
	{
		public boolean test();
	}
}
