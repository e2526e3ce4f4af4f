/*
 * Tracks one connected client: a fixed type code and login, plus an ip, name, last access time and
 * error statistics that can change. setError and createFtl share the object's lock, so a map built
 * for display sees the error text, time and count from one update. The other public fields are
 * written directly, without that lock. getComparatorLogin sorts clients by login.
 */
package tangram.services;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

// klient priamo vystupujuci v kontexte rozhrania
public final class Client {
	
	/**
	 * getTypeName maps each of these codes to a label.
	 */
	public static final int TYPE_SYS = 0;
	public static final int TYPE_API = 1;
	public static final int TYPE_PCKASA = 2;
	public static final int TYPE_COLLECTOR = 3;

	private final int type;
	public String ip;
	
	public final String login;
	public String name;

	/**
	 * Milliseconds since the epoch; 0 means never, which asTime shows as an empty string.
	 */
	public long lastAccessTime;
	
	public long lastErrorTime;
	public String lastErrorText;
	public long errorCount;

	public Client(int type, String ip, String login, String name) {
		this.type = type;
		this.ip = ip;
		this.login = login;
		this.name = name;
	}

	public boolean isSys() {
		return type == TYPE_SYS;
	}
	
	public boolean isApi() {
		return type == TYPE_API;
	}

	public boolean isPckasa() {
		return type == TYPE_PCKASA;
	}
	
	public boolean isCollector() {
		return type == TYPE_COLLECTOR;
	}
	
	/**
	 * Every value in the map is a string: a missing ip or name appears as "?", while a zero error
	 * count and zero times appear as empty strings.
	 */
	public synchronized HashMap<String,Object> createFtl() {
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("client", login);
		map.put("ip", Utils.isEmpty(ip)?"?":ip);
		map.put("name", Utils.isEmpty(name)?"?":name);
		map.put("lastAccessTime", asTime(lastAccessTime));
		map.put("errorCount", errorCount==0? "" : Long.toString(errorCount));
		map.put("lastErrorText", Utils.isEmpty(lastErrorText)? "" : lastErrorText);
		map.put("lastErrorTime", asTime(lastErrorTime));	
		return map;
	}

	private String asTime(long millis) {
		return millis==0 ? "" : Utils.dateTimeToStr(new Date(millis));
	}

	public synchronized void setError(String errorText) {
		this.lastErrorText = errorText;
		this.lastErrorTime = System.currentTimeMillis();
		// The count grows by one on each call and is never reset here.
		errorCount++;
	}

	public String getTypeName() {
		if (type == TYPE_SYS) {
			return "SYS";
		}
		if (type == TYPE_API) {
			return "API";
		}
		if (type == TYPE_PCKASA) {
			return "PCKASA";
		}
		if (type == TYPE_COLLECTOR) {
			return "COLLECTOR";
		}
		// Codes outside the four constants still get a label, for example "TYPE 7".
		return "TYPE " + type;
	}

	static public Comparator<Client> getComparatorLogin() {
		// Uses String.compareTo, so the order is case-sensitive.
		return (x,y) -> x.login.compareTo(y.login);
	}

}
