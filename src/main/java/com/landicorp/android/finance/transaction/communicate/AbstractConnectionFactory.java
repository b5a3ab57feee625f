/*
 * Gives each connection factory one session that is created lazily. getSession makes a Session on
 * its first call and returns that same instance afterwards. The session is a plain key-to-object
 * map that saveObject fills, get reads and clear empties.
 */
package com.landicorp.android.finance.transaction.communicate;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConnectionFactory<T extends Packet> implements
		BaseConnectionFactory<T>,BaseConnectionFactory.SessionManager
{
	public class Session implements BaseConnectionFactory.Session
	{
		Map<String, Object> sessionData = new HashMap<String, Object>();
		public Object get(String key)
		{
			return sessionData.get(key);
		}
		public void clear()
		{
			sessionData.clear();
		}
		@Override
		public void saveObject(String key, Object obj)
		{
			sessionData.put(key, obj);
		}
	}

	private Session session;
	@Override
	public Session getSession()
	{
		if(session == null)
		{
			session = new Session();
		}
		return session;
	}
}
