/*
 * Works out which users may see each basket, inbound ticket, outbound ticket and position. Each
 * accept method returns a map from user name to the set of objects that user may see. reload
 * builds three structures from the user list and the "/Global Filter" configs: a
 * lowercase-key-to-users map, the admin set, and per-type lists of value getters. The
 * constructor's config listener calls reload again whenever those configs are saved. Each accept
 * method reads the three references together under the object's lock, then, outside it, uses the
 * first getter key that maps to a user set and gives unmatched objects to the admins.
 */
package com.brirador.basketserver.filter;

import com.brirador.base.Basket;
import com.brirador.base.Position;
import com.brirador.base.Ticket;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.properties.ConfigUtilFactory;
import com.aldavio.config.ConfigDescriptorConstants;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.utils.translators.GetMessageField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;

public class GroupFilter extends AbstractClientFilter
{
	// Extracts the lookup key (user, group or mapped value) from a filtered object
	private abstract static class ValueGetter
	{
		/**
		 * Matches the config option that selects this getter (for example "Customer" or "50
		 * (SenderSubId)") and appears in log output through toString.
		 */
		private String name;
		public ValueGetter()
		{
		}
		public ValueGetter(String pName)
		{
			setName(pName);
		}
		protected String getName()
		{
			return this.name;
		}
		/**
		 * A null key, or one that throws, does not stop filtering: callers log it and move on to
		 * the next getter in the list.
		 */
		public abstract String getValue(Object pObject) throws Exception;
		protected void setName(String pName)
		{
			this.name = pName;
		}
		public String toString()
		{
			return new ToStringBuilder(this)
			.appendSuper(super.toString())
			.append("name", this.name)
			.toString();
		}
	}
	public static final String CLASS_NAME = "GroupFilter";
	public static final String VERSION = "20150424165746018";
	/**
	 * The three basket getters are tried in the order the "Basket" config list names them, so that
	 * order decides which field wins when several match.
	 */
	protected static ValueGetter GETTER_BASKET_CUSTOMER = new ValueGetter("Customer")
	{
		public String getValue(Object pObject)
		{
			return ((Basket) pObject).getCustomerName();
		}
	};
	protected static ValueGetter GETTER_BASKET_USERID = new ValueGetter("UserId")
	{
		public String getValue(Object pObject)
		{
			return ((Basket) pObject).getUserID();
		}
	};
	protected static ValueGetter GETTER_BASKET_SUBID = new ValueGetter("SubId")
	{
		public String getValue(Object pObject)
		{
			return ((Basket) pObject).getSubID();
		}
	};
	/**
	 * The names of the two inbound getters equal the "Inbound Order" config values that reload
	 * compares against to pick them.
	 */
	protected static ValueGetter GETTER_INBOUND_SENDERSUBID = new ValueGetter("50 (SenderSubId)")
	{
		public String getValue(Object pObject)
		{
			return ((Ticket) pObject).getSenderSubID();
		}
	};
	protected static ValueGetter GETTER_INBOUND_SENDERCOMPID = new ValueGetter("49 (SenderCompId)")
	{
		public String getValue(Object pObject)
		{
			return ((Ticket) pObject).getSenderCompID();
		}
	};
	protected static ValueGetter GETTER_POSITION_CUSTOMER = new ValueGetter("Customer")
	{
		public String getValue(Object pObject)
		{
			return ((Position) pObject).getCustomer();
		}
	};
	static
	{
		if (Log.isLogDebug())
		{
			Log.info(CLASS_NAME, "static", "VERSION={0}", new Object[] {VERSION});
		}
	}
	/**
	 * Lowercase key (user ID, group name or mapped incoming value) to the users allowed to see
	 * objects carrying that key; reload adds the admins to every set.
	 */
	private Map<String, Set<String>> keyUsersMap;
	/**
	 * Users of groups whose "See All Data" flag is true; objects whose keys match no entry are
	 * given to this set alone.
	 */
	private Set<String> admins;
	/**
	 * Keyed by "Basket", "Inbound Order" and "Position"; when a key is absent, the matching accept
	 * method returns null instead of a user map.
	 */
	private Map<String, List<ValueGetter>> gettersMap;
	/**
	 * The listener is registered first and reload is called last, so all three fields are set
	 * before any accept call. If registration fails, it is only logged, and later config saves are
	 * not picked up.
	 */
	public GroupFilter()
	{
		try
		{
			ConfigManagerFactory.getInstance().getConfigManager().addConfigListener(new ConfigListenerAdapter() {

                private static final long serialVersionUID = 20111212152909014L;

                public void configSaved(SaveConfigEvent pEvent)
				{
					for (Config lConfig : pEvent.getConfigs())
					{
						String lKey = lConfig.getKey();
						// Only saves touching these two keys trigger a rebuild; the break keeps a
						// save holding both from reloading twice.
						if ("/Global Filter".equals(lKey)
								|| "/Global Filter/Groups".equals(lKey))
						{
							reload();
							break;
						}
					}
				}
			});
		}
		catch (Exception e)
		{
			if (Log.isLogWarning())
			{
				Log.warning(CLASS_NAME, CLASS_NAME + "()", "Unable to add config listener!", e);
			}
		}
		reload();
	}
	/**
	 * pSet holds Basket objects, and the result maps each user to basket IDs. Example with getters
	 * [Customer, UserId]: customer "C1" has no entry, user ID "U1" maps to {U1, U2, A}, so U1, U2
	 * and A each gain the basket's ID.
	 */
	public Map acceptBasket(Set pSet)
	{
		String lFunctionName = "acceptBasket";
		String lFunctionSignature = lFunctionName + "(Set)";
		Map ret = null;
		if (Log.isLogDebug())
		{
			Log.debug(CLASS_NAME, lFunctionSignature, "pSet={0}", new Object[] {pSet});
		}
		try
		{
			List lGetters = null;
			Set lAdmins = null;
			Map lKeyUsersMap = null;
			// The getters, admins and key map are read under the same lock that reload uses to
			// swap them, so one call never mixes old and new config.
			synchronized (this)
			{
				lGetters = getGettersMap().get("Basket");
				if (lGetters != null)
				{
					lAdmins = getAdmins();
					lKeyUsersMap = getKeyUsersMap();
				}
			}
			if (lGetters != null)
			{
				ret = new HashMap();
				Iterator lBasketIterator = pSet.iterator();
				while (lBasketIterator.hasNext())
				{
					Basket lBasket = (Basket) lBasketIterator.next();
					Set lUsers = getBasketUsers(lBasket, lGetters, lKeyUsersMap);
					// updateMapForObject fills and returns the same map, so ret keeps growing
					// across baskets.
					ret = updateMapForObject(ret, lBasket.getID(), lUsers == null ? lAdmins : lUsers);
				}
			}
		}
		catch (RuntimeException e)
		{
			if (Log.isLogWarning())
			{
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", new Object[] {e.getClass(), e.getMessage()});
			}
			throw e;
		}
		catch (Error e)
		{
			if (Log.isLogWarning())
			{
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", new Object[] {e.getClass(), e.getMessage()});
			}
			throw e;
		}
		finally
		{
			if (Log.isLogDebug())
			{
				Log.debug(CLASS_NAME, lFunctionSignature, "ret={0}", new Object[] {ret});
			}
		}
		return ret;
	}
	/**
	 * pSet holds inbound ticket IDs, and the result is keyed by those IDs. A ticket that belongs
	 * to a basket is judged by the basket rules when they are set; any other ticket is judged by
	 * the inbound getter.
	 */
	public Map acceptInboundTicket(Set pSet)
	{
		String lFunctionName = "acceptInboundTicket";
		String lFunctionSignature = lFunctionName + "(Set)";
		Map ret = null;
		if (Log.isLogDebug())
		{
			Log.debug(CLASS_NAME, lFunctionSignature, "pSet={0}", new Object[] {pSet});
		}
		try
		{
			List lInboundGetters = null;
			List lBasketGetters = null;
			Set lAdmins = null;
			Map lKeyUsersMap = null;
			synchronized (this)
			{
				// With no "Inbound Order" getters the method returns null even for tickets that
				// belong to a basket, because basket rules are only fetched inside this branch.
				lInboundGetters = getGettersMap().get("Inbound Order");
				if (lInboundGetters != null)
				{
					lAdmins = getAdmins();
					lBasketGetters = getGettersMap().get("Basket");
					lKeyUsersMap = getKeyUsersMap();
				}
			}
			if (lInboundGetters != null)
			{
				ret = new HashMap();
				Iterator lTicketIterator = pSet.iterator();
				while (lTicketIterator.hasNext())
				{
					Object lObject = lTicketIterator.next();
					// Each ID is resolved through the Inbox; the result is keyed by the ID as
					// passed, not by the ticket object.
					Ticket lTicket = Inbox.getInstance().getInboundTicket((String) lObject);
					Set lUsers = null;
					Basket lBasket = lTicket.getBasket();
					if (lBasket == null || lBasketGetters == null)
					{
						Iterator lGettersIterator = lInboundGetters.iterator();
						while (lGettersIterator.hasNext())
						{
							ValueGetter lGetter = (ValueGetter) lGettersIterator.next();
							String lTestKey = null;
							try
							{
								lTestKey = lGetter.getValue(lTicket);
							}
							catch (Exception e)
							{
								if (Log.isLogWarning())
								{
									Log.warning(CLASS_NAME, lFunctionSignature,
											"Unable to get value! getter={0}, ticket={1}", e, new Object[] {lGetter, lTicket});
								}
							}
							if (Log.isLogDebug())
							{
								Log.debug(CLASS_NAME, lFunctionSignature, "{0} - {1}", new Object[] {lGetter, lTestKey});
							}
							// Keys are lowercased to match the map; the first getter whose key has
							// an entry ends the search.
							if (lTestKey != null && (lUsers = (Set) lKeyUsersMap.get(lTestKey.toLowerCase())) != null)
							{
								break;
							}
						}
					}
					else
					{
						lUsers = getBasketUsers(lBasket, lBasketGetters, lKeyUsersMap);
					}
					ret = updateMapForObject(ret, lObject, lUsers == null ? lAdmins : lUsers);
				}
			}
		}
		catch (RuntimeException e)
		{
			if (Log.isLogWarning())
			{
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", new Object[] {e.getClass(), e.getMessage()});
			}
			throw e;
		}
		catch (Error e)
		{
			if (Log.isLogWarning())
			{
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", new Object[] {e.getClass(), e.getMessage()});
			}
			throw e;
		}
		finally
		{
			if (Log.isLogDebug())
			{
				Log.debug(CLASS_NAME, lFunctionSignature, "ret={0}", new Object[] {ret});
			}
		}
		return ret;
	}

	/**
	 * Looks tickets up in the ticket store and judges them only by their basket's rules. Tickets
	 * that are not found or have no basket are logged and left out of the result, so no user
	 * receives them. A null set or no basket rules returns null.
	 */
	public Map acceptOutboundTicket(Set ticketIDs) {
		Map<String, Set<String>> validTickets = null;

		if (ticketIDs != null) {
			List<ValueGetter> valueGetters = null;
			Set<String> admins = null;
			Map<String, Set<String>> keyUsersMap = null;

			synchronized (this) {
				Map<String, List<ValueGetter>> getterMap = getGettersMap();
				// Guards against reload not having run yet, which the other accept methods do not
				// check.
				if (getterMap != null) {
					valueGetters = getterMap.get("Basket");
				}
				if (valueGetters != null) {
					admins = getAdmins();
					keyUsersMap = getKeyUsersMap();
				}
			}

			if (valueGetters != null) {
				validTickets = new HashMap<String, Set<String>>();

				for (Object tkt : ticketIDs) {

					Ticket ticket = ZConnection.getTicketStore().get(tkt.toString());

					if (ticket != null) {
						Basket basket = ticket.getBasket();

						if (basket != null) {
							Set users = getBasketUsers(basket, valueGetters, keyUsersMap);
							// Keyed by the stored ticket's own ID rather than the incoming
							// element.
							validTickets = updateMapForObject(validTickets, ticket.getID(), (users == null) ? admins : users);
						} else {
							Log.warning(CLASS_NAME, "acceptOutboundTicket", "No basket found for ticket - " + ticket.getID());
						}
					} else {
						Log.warning(CLASS_NAME, "acceptOutboundTicket",
								"No ticket found for the ID - " + tkt.toString() + ". Ticket will not be published.");
					}
				}
			}
		} else {
			Log.warning(CLASS_NAME, "acceptOutboundTicket", "At least one ticket should be passed for filtering.");
		}
		return validTickets;
	}

	/**
	 * Unlike the other accept methods, the result sets hold the Position objects themselves rather
	 * than IDs.
	 */
	public Map acceptPositions(Position[] pPositions)
	{
		String lFunctionName = "acceptPositions";
		String lFunctionSignature = lFunctionName + "(Position[])";
		Map ret = null;
		if (Log.isLogDebug())
		{
			Log.debug(CLASS_NAME, lFunctionSignature, "pPositions={0}", pPositions);
		}
		try
		{
			List lGetters = null;
			Set lAdmins = null;
			Map lKeyUsersMap = null;
			synchronized (this)
			{
				lGetters = getGettersMap().get("Position");
				if (lGetters != null)
				{
					lAdmins = getAdmins();
					lKeyUsersMap = getKeyUsersMap();
				}
			}
			if (lGetters != null)
			{
				ret = new HashMap();
				// Each position runs through the getters in order; one with no matching key is
				// given to the admins at the next step.
				for (int i=0;i<pPositions.length;i++)
				{
					Set lUsers = null;
					Position lPosition = pPositions[i];
					Iterator lGettersIterator = lGetters.iterator();
					while (lGettersIterator.hasNext())
					{
						ValueGetter lGetter = (ValueGetter) lGettersIterator.next();
						String lTestKey = null;
						try
						{
							lTestKey = lGetter.getValue(lPosition);
						}
						catch (Exception e)
						{
							if (Log.isLogWarning())
							{
								Log.warning(CLASS_NAME, lFunctionSignature,
										"Unable to get value! getter={0}, position={1}", e, new Object[] {lGetter, lPosition});
							}
						}
						if (Log.isLogDebug())
						{
							Log.debug(CLASS_NAME, lFunctionSignature, "{0} - {1}", new Object[] {lGetter, lTestKey});
						}
						if (lTestKey != null && (lUsers = (Set) lKeyUsersMap.get(lTestKey.toLowerCase())) != null)
						{
							break;
						}
					}
					ret = updateMapForObject(ret, lPosition, lUsers == null ? lAdmins : lUsers);
				}
			}
		}
		catch (RuntimeException e)
		{
			if (Log.isLogWarning())
			{
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", new Object[] {e.getClass(), e.getMessage()});
			}
			throw e;
		}
		catch (Error e)
		{
			if (Log.isLogWarning())
			{
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", new Object[] {e.getClass(), e.getMessage()});
			}
			throw e;
		}
		finally
		{
			if (Log.isLogDebug())
			{
				Log.debug(CLASS_NAME, lFunctionSignature, "ret={0}", new Object[] {ret});
			}
		}
		return ret;
	}
	protected Set<String> getAdmins()
	{
		return this.admins;
	}
	/**
	 * Returns the users who may see every basket in pBasketIDs, looking each ID up in the basket
	 * store. Without basket rules the superclass decides. Example: basket A allows {U1, U2, A} and
	 * basket B allows {U2, A}, so the result is [U2, A].
	 */
	public String[] getAssignableUsers(String pUser, List pBasketIDs)
	throws Exception
	{
		List lGetters = null;
		Set lAdmins = null;
		Map lKeyUsersMap = null;
		synchronized (this)
		{
			lGetters = getGettersMap().get("Basket");
			if (lGetters != null)
			{
				lAdmins = getAdmins();
				lKeyUsersMap = getKeyUsersMap();
			}
		}
		if (lGetters == null)
		{
			return super.getAssignableUsers(pUser, pBasketIDs);
		}
		// Users allowed for every basket: intersection over all baskets
		HashSet<String> ret = null;
		Iterator lIterator = pBasketIDs.iterator();
		while (lIterator.hasNext())
		{
			Object lBasketId = lIterator.next();
			// A basket whose keys match nothing counts as visible to the admins only, so it
			// narrows the intersection to admins.
			Set<String> lUsers = (Set<String>) ObjectUtils.defaultIfNull(
					getBasketUsers(ZConnection.getBasketStore().get(
							ObjectUtils.toString(lBasketId)), lGetters, lKeyUsersMap)
					, lAdmins);
			if (ret == null)
			{
				ret = new HashSet<String>(lUsers);
			}
			else
			{
				ret.retainAll(lUsers);
			}
		}
		// An empty ID list (ret still null) or an empty intersection falls back to the requesting
		// user alone.
		return (ret == null || ret.isEmpty())
		? new String[] {pUser}
		: ret.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}
	public String getBasketFormula()
	{
		return null;
	}
	/**
	 * Tries the getters in list order and returns the first key-map entry found by a non-null
	 * lowercased key. It returns null when nothing matches, and callers then substitute the admin
	 * set. A getter that throws is logged and treated as giving no key.
	 */
	protected Set getBasketUsers(Basket pBasket, List pGetters, Map pKeyUsersMap)
	{
		String lFunctionSignature = "getBasketUsers(Basket, List, Map)";
		Set ret = null;
		Iterator lGettersIterator = pGetters.iterator();
		while (lGettersIterator.hasNext())
		{
			ValueGetter lGetter = (ValueGetter) lGettersIterator.next();
			String lTestUser = null;
			try
			{
				lTestUser = lGetter.getValue(pBasket);
			}
			catch (Exception e)
			{
				if (Log.isLogWarning())
				{
					Log.warning(CLASS_NAME, lFunctionSignature, "Unable to get value! getter={0}, basket={1}",
							e, new Object[] {lGetter, pBasket});
				}
			}
			if (Log.isLogDebug())
			{
				Log.debug(CLASS_NAME, lFunctionSignature, "{0} - {1}", new Object[] {lGetter, lTestUser});
			}
			if (lTestUser != null && (ret = (Set) pKeyUsersMap.get(lTestUser.toLowerCase())) != null)
			{
				break;
			}
		}
		return ret;
	}

	public Map<String, List<ValueGetter>> getGettersMap()
	{
		return this.gettersMap;
	}
	public String getInboundFormula()
	{
		return null;
	}
	protected Map<String, Set<String>> getKeyUsersMap()
	{
		return this.keyUsersMap;
	}
	public String getOutboundFormula()
	{
		return null;
	}
	public void reload()
	{
		String lFunctionSignature = "reload()";
		List<String> lRealUsers = null;
		try
		{
			// A database failure is logged at notice level only, and the rebuild continues with no
			// real users.
			lRealUsers = Arrays.asList(ConfigUtilFactory.getDefaultInstance().getUserIDs());
		}
		catch (SQLException e)
		{
			Log.notice(CLASS_NAME, lFunctionSignature, "got {0}! {1}", new Object[] {e.getClass(), e.getMessage()});
		}
		if (lRealUsers == null)
		{
			lRealUsers = Collections.emptyList();
		}
		Log.info(CLASS_NAME, lFunctionSignature, "realUsers={0}", new Object[] {lRealUsers});
		HashMap<String, Set<String>> lKeyUsersMap = new HashMap<String, Set<String>>();
		for (String lUser : lRealUsers)
		{
			// Every real user starts with a set holding only themselves; the key is lowercased
			// while the set keeps the original case.
			lKeyUsersMap.put(lUser.toLowerCase(), new HashSet<String>(Arrays.asList(new String[] {lUser})));
		}
		IConfigManager lConfigManager = null;
		Config lGroupFilterConfig = null;
		try
		{
			lConfigManager = ConfigManagerFactory.getInstance().getConfigManager();
			Set<Config> lConfigs = null;
			try
			{
				// Only the first config returned is used for the data mapping and getter options
				// below.
				if ((lConfigs = lConfigManager.loadConfigs("/Global Filter")) != null && !lConfigs.isEmpty())
				{
					lGroupFilterConfig = (Config) lConfigs.iterator().next();
				}
			}
			catch (Exception e)
			{
				Log.warning(CLASS_NAME, lFunctionSignature, "Unable to get filter config!", e);
			}
		}
		catch (Exception e)
		{
			Log.warning(CLASS_NAME, lFunctionSignature, "Unable to get config manager!", e);
		}
		HashSet<String> lAdmins = new HashSet<String>();
		if (lConfigManager != null)
		{
			Map<String, Set<String>> lGroupUsersMap = new HashMap<String, Set<String>>();
			try
			{
				// Configs with the same ID merge into one group set, and the "See All Data" flag
				// promotes the members gathered so far for that ID.
				for (Config lGroupsConfig : lConfigManager.loadConfigs("/Global Filter/Groups"))
				{
					String lGroupName = lGroupsConfig.getId();
					Set<String> lSet = lGroupUsersMap.get(lGroupName);
					if (lSet == null)
					{
						lGroupUsersMap.put(lGroupName, lSet = new HashSet<String>());
					}
					Object lGroupUsersObject = lGroupsConfig.getChild("Users").getValue();
					if (lGroupUsersObject instanceof List)
					{
						lSet.addAll((List) lGroupUsersObject);
					}
					Object lAdminFlagObject = lGroupsConfig.getChild("See All Data").getValue();
					if (lAdminFlagObject instanceof Boolean && ((Boolean) lAdminFlagObject).booleanValue())
					{
						lAdmins.addAll(lSet);
					}
				}
			}
			catch (Exception e)
			{
				Log.warning(CLASS_NAME, lFunctionSignature, "Unable to get group configs!", e);
			}
			Log.info(CLASS_NAME, lFunctionSignature, "groupUsersMap={0}", new Object[] {lGroupUsersMap});
			// Example: group "Desk" with U1 and U2 gives "desk" -> {U1, U2}, and real users U1 and
			// U2 each gain the other.
			for (Map.Entry<String, Set<String>> lEntry : lGroupUsersMap.entrySet())
			{
				String lGroupName = ((String)lEntry.getKey()).toLowerCase();
				Set<String> lGroupUsers = (Set<String>)lEntry.getValue();
				Set<String> lSet = lKeyUsersMap.get(lGroupName);
				if (lSet == null)
				{
					lKeyUsersMap.put(lGroupName, lSet = new HashSet<String>());
				}
				lSet.addAll(lGroupUsers);
				// Members of a group can see each other's data
				for (String lUser : lGroupUsers)
				{
					// Only members with an entry of their own (real users, or keys added earlier
					// in this loop) gain the group's members; others get no key here.
					if ((lSet = (Set<String>) lKeyUsersMap.get(lUser.toLowerCase())) != null)
					{
						lSet.addAll(lGroupUsers);
					}
				}
			}
			Object lDataMappingObject = lGroupFilterConfig == null
			? null
					: lGroupFilterConfig.getChild("Data Mapping").getValue();
			Log.info(CLASS_NAME, lFunctionSignature, "dataMappingObject={0}", new Object[] {lDataMappingObject});
			if (lDataMappingObject instanceof MappingData)
			{
				GridData lGridData = ((MappingData) lDataMappingObject).getGridData();
				if (lGridData != null)
				{
					for (GridData.Row lRow : lGridData.getRows())
					{
						Log.info(CLASS_NAME, lFunctionSignature, "row={0}", new Object[] {lRow});
						// Each row gives the incoming value's key the users in the UserGroup key's
						// set at that moment. Row order matters, because a later row that enlarges
						// a set is not reflected in rows already processed. Example: "C1" mapped
						// to "Desk" gives "c1" -> {C1, U1, U2}.
						String lIncomingValue = (String) ObjectUtils.toString(lRow.getColumnValue("IncomingValue"));
						String lIncomingValueKey = lIncomingValue.toLowerCase();
						Set<String> lSet = (Set<String>) lKeyUsersMap.get(lIncomingValueKey);
						if (lSet == null)
						{
							lKeyUsersMap.put(lIncomingValueKey, lSet = new HashSet<String>(Arrays.asList(new String[] {lIncomingValue})));
						}
						Set<String> lMappingSet = (Set<String>) lKeyUsersMap.get(ObjectUtils.toString(lRow.getColumnValue("UserGroup")).toLowerCase());
						if (lMappingSet != null)
						{
							lSet.addAll(lMappingSet);
						}
					}
				}
			}
			// Runs after the data mapping, so the group name goes only into the group's own set
			// and not into sets filled from it by mapping rows. The cast is safe because the loop
			// above created an entry for every group.
			for (String lGroup : lGroupUsersMap.keySet())
			{
				((Set<String>) lKeyUsersMap.get(lGroup.toLowerCase())).add(lGroup);
			}
		}
		// Admins can see everything
		for (Set<String> lSet : lKeyUsersMap.values())
		{
			lSet.addAll(lAdmins);
		}
		HashMap<String, List<ValueGetter>> lGettersMap = new HashMap<String, List<ValueGetter>>();
		Object lBasketFilteringObject = lGroupFilterConfig == null
		? null
				: lGroupFilterConfig.getChild("Basket").getValue();
		// A value that is not a list falls back to the default rules. Unknown names are dropped: a
		// list of only unknown names still installs an empty getter list, which sends every basket
		// to the admins. An empty list installs no entry, which turns basket filtering off.
		List<?> lBasketFiltering = (lBasketFilteringObject instanceof List)
		? (List) lBasketFilteringObject
		: ConfigDescriptorConstants.GlobalFilterConfigDescriptor.DEFAULT_RULES_BASKET;
		if (!lBasketFiltering.isEmpty())
		{
			ArrayList<ValueGetter> lArrayList = new ArrayList<ValueGetter>();
			for (Object lObject : lBasketFiltering)
			{
				ValueGetter lValueGetter = "Customer".equals(lObject)
				? GETTER_BASKET_CUSTOMER
						: "UserId".equals(lObject)
						? GETTER_BASKET_USERID
								: "SubId".equals(lObject) ? GETTER_BASKET_SUBID : null;
						if (lValueGetter != null)
						{
							lArrayList.add(lValueGetter);
						}
			}
			lGettersMap.put("Basket", lArrayList);
		}
		// Without a config, inbound filtering defaults to SenderSubId; "No Filtering" leaves the
		// entry out, which makes acceptInboundTicket return null.
		String lInboundFilter = lGroupFilterConfig == null
		? "50 (SenderSubId)"
				: (String) ObjectUtils.toString(
						lGroupFilterConfig.getChild("Inbound Order").getValue());
		if (!"No Filtering".equals(lInboundFilter))
		{
			// Any other value is taken as a FIX tag number read from the order
			lGettersMap.put("Inbound Order", Collections.singletonList(
					"49 (SenderCompId)".equals(lInboundFilter)
					? GETTER_INBOUND_SENDERCOMPID
							: "50 (SenderSubId)".equals(lInboundFilter)
							? GETTER_INBOUND_SENDERSUBID
									: new ValueGetter(lInboundFilter)
					{
						public String getValue(Object pObject)
						{
							// NumberUtils.toInt yields 0 when the config value is not a number.
							return GetMessageField.get(((Ticket) pObject).getOrder(), NumberUtils.toInt(lInboundFilter));
						}
					}));
		}
		// Position filtering is on only when there is no config or its "Position" option is
		// "Customer".
		if (lGroupFilterConfig == null
				|| "Customer".equals(ObjectUtils.toString(
						lGroupFilterConfig.getChild("Position").getValue())))
		{
			lGettersMap.put("Position", Collections.singletonList(GETTER_POSITION_CUSTOMER));
		}
		Log.info(CLASS_NAME, lFunctionSignature, "admins={0}", new Object[] {lAdmins});
		Log.info(CLASS_NAME, lFunctionSignature, "keyUsersMap={0}", new Object[] {lKeyUsersMap});
		Log.info(CLASS_NAME, lFunctionSignature, "gettersMap={0}", new Object[] {lGettersMap});
		// Everything was built in locals, so this assignment under the lock is the only point
		// where readers can see the change, and they see all three new values together.
		synchronized (this)
		{
			setAdmins(lAdmins);
			setKeyUsersMap(lKeyUsersMap);
			setGettersMap(lGettersMap);
		}
	}
	protected void setAdmins(Set<String> pAdmins)
	{
		this.admins = pAdmins;
	}

	public void setGettersMap(Map<String, List<ValueGetter>> pGettersMap)
	{
		this.gettersMap = pGettersMap;
	}

	protected void setKeyUsersMap(Map<String, Set<String>> pKeyUsersMap)
	{
		this.keyUsersMap = pKeyUsersMap;
	}
	public String toString()
	{
		return new ToStringBuilder(this)
		.appendSuper(super.toString())
		.append("keyUsersMap", this.keyUsersMap)
		.append("gettersMap", this.gettersMap)
		.append("admins", this.admins)
		.toString();
	}
	/**
	 * Adds pObject to each user's set, creating sets on first use; pUsers must not be null. The
	 * passed map is changed in place and returned.
	 */
	protected Map updateMapForObject(Map pUserToSetMap, Object pObject, Set pUsers)
	{
		Map ret = pUserToSetMap;
		Iterator lIterator = pUsers.iterator();
		while (lIterator.hasNext())
		{
			String lUser = (String) lIterator.next();
			Set lSet = (Set) ret.get(lUser);
			if (lSet == null)
			{
				ret.put(lUser, lSet = new HashSet());
			}
			lSet.add(pObject);
		}
		return ret;
	}
}
