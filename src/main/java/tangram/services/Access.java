package tangram.services;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Zoznam klientov Tangram a API a spravovanie pristupu */
public final class Access {
	/** Login klienta Tangram => Client */
	private final HashMap<String, Client> clientsSys = new HashMap<String, Client>();

	/** Login klienta API => Client */
	private final HashMap<String, Client> clientsApi = new HashMap<String, Client>();

	/** Login klienta PCKASA => Client */
	private final HashMap<String, Client> clientsPckasa = new HashMap<String, Client>();

	/** Login klienta COLLECTOR => Client */
	private final HashMap<String, Client> clientsCollector = new HashMap<String, Client>();

	/** Zaciatok loginu pre SYS klienta */
	private final static String PREFIX_SYS = "SYS.";

	/** Zaciatok loginu pre PCKASA klienta */
	private final static String PREFIX_PCKASA = "PCKASA.";

	/** Zaciatok loginu pre Collector klienta */
	private final static String PREFIX_COLLECTOR = "COLLECTOR.";

	/** Vrati klienta a poskytuje base-funkcie pre vsetkych klientov */
	public synchronized Client get(String login, String pswd, SqlConnection connection, String ip) throws Exception {
		// Logins arrive with an optional type prefix. The prefix is stripped before the map
		// lookup, so each map is keyed by the bare login.
		if (Utils.isEmpty(login)) {
			throw new Exception("Parameter 'client' is empty");
		}
		Client clientInMemory = null; // Client z PAMATE
		Client clientInDb = null; // Client z DB, podla neho riesime pripadne aktualizacie polozky z Client v PAMATE

		// A client missing from the database throws from its load method. A wrong password or
		// inactive state comes back as lastErrorText instead.
		try {
			if (login.startsWith(PREFIX_PCKASA)) {
				login = login.substring(PREFIX_PCKASA.length());
				clientInMemory = clientsPckasa.get(login);
				clientInDb = loadClientPckasa(ip, login, connection);
			} else if (login.startsWith(PREFIX_COLLECTOR)) {
				login = login.substring(PREFIX_COLLECTOR.length());
				clientInMemory = clientsCollector.get(login);
				clientInDb = loadClientCollector(ip, login, connection);
			} else if (login.startsWith(PREFIX_SYS)) {
				login = login.substring(PREFIX_SYS.length());
				// A SYS client's login is built as "<login> <ip>". It must be loaded before the
				// map lookup, and the same name from another IP is a separate entry.
				clientInDb = loadClientSys(ip, login);
				clientInMemory = clientsSys.get(clientInDb.login);
			} else {
				clientInMemory = clientsApi.get(login);
				clientInDb = loadClientApi(ip, login, connection, pswd);
			}
		} catch (Throwable e) {
			// The failure is recorded on the client already in memory before rethrowing, so the
			// client lists can show it.
			if (clientInMemory != null) {
				clientInMemory.setError(Utils.exceptionInfo(e));
			}
			throw e;
		}

		// Client z DB je VZDY, vtedy treba updatnut pripadne Client z PAMATE
		actualizeClient(clientInMemory, clientInDb);

		// A new client is still stored even when rejected, so the failed attempt appears in the
		// lists.
		if (clientInDb.lastErrorText != null) {
			if (clientInMemory == null) {
				addClient(clientInDb);
			} else { 
				clientInMemory.setError(clientInDb.lastErrorText);
			}
			
			// An inactive client is reported as a warning rather than a plain error. This relies
			// on the message ending with IS_INACTIVE.
			if (clientInDb.lastErrorText.endsWith(IS_INACTIVE)) {
				throw new ExceptionWarning(clientInDb.lastErrorText);
			}
			throw new Exception(clientInDb.lastErrorText);
		}
		if (clientInMemory == null) { // v pameti je iba ak klient uz nejaky request uz mal
			addClient(clientInDb);
			return clientInDb;
		}
		return clientInMemory;
	}

	/** Do klienta z pamate prezrej zmenene parametre */
	private void actualizeClient(Client clientInMemory, Client clientInDb) {
		if (clientInMemory != null) {
			clientInMemory.lastAccessTime = System.currentTimeMillis();
		}
		if (clientInDb != null) {
			clientInDb.lastAccessTime = System.currentTimeMillis();
		}
		if (clientInMemory == null || clientInDb == null) {
			return;
		}
		// SYS clients are skipped because their IP is part of the map key.
		if (clientInDb.isSys()) {
			return;
		}
		if (!clientInMemory.ip.equals(clientInDb.ip)) {
			App.logWarning("Klient " + clientInMemory.login + " zmenil IP adresu z " + clientInMemory.ip + " na "
					+ clientInDb.ip);
			clientInMemory.ip = clientInDb.ip;
		}
		if (!clientInMemory.name.equals(clientInDb.name)) {
			App.logInfo("Klient " + clientInMemory.login + " zmenil názov z " + clientInMemory.name + " na "
					+ clientInDb.name);
			clientInMemory.name = clientInDb.name;
		}
	}

	/** Vytvori klienta Sys */
	private Client loadClientSys(String ip, String login) throws Exception {
		return new Client(Client.TYPE_SYS, ip, login + " " + ip, login);
	}

	/** Vytvori klienta API a testuje platnost klienta */
	private Client loadClientApi(String ip, String login, SqlConnection connection, String pswd) throws Exception {
		PreparedStatement st = connection.prepareStatement("SELECT nazov,psw FROM api_clients WHERE xx=?");
		Client client = null;
		try {
			st.setString(1, login);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				String name = rs.getString(1);
				String clientPswd = rs.getString(2);
				client = new Client(Client.TYPE_API, ip, login, name);
				// A stored null password matches only an empty supplied password. A null supplied
				// password never matches.
				if (clientPswd == null) { // takto nikdy nebude null
					clientPswd = "";
				}
				if (!clientPswd.equals(pswd)) {
					client.setError("Password for API client '" + login + "' is invalid");
				}
			}
		} finally {
			connection.closeSafe(st);
		}
		if (client == null) {
			throw new Exception("API client '" + login + "' not exists");
		}
		return client;
	}

	/**
	 * Must stay the last words of the inactive message built in loadClientPckasa.
	 */
	private final String IS_INACTIVE = "is inactive";

	/** Vytvori klienta Pckasa a testuje platnost klienta */
	private Client loadClientPckasa(String ip, String login, SqlConnection connection) throws Exception {
		PreparedStatement st = connection.prepareStatement("SELECT nazov,neaktivna FROM pckasalist WHERE xx=?");
		Client client = null;
		try {
			st.setString(1, login);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				String name = rs.getString(1);
				// Any non-null value in neaktivna marks the client inactive, whatever the value
				// is.
				boolean clientInactive = rs.getString(2) != null;
				client = new Client(Client.TYPE_PCKASA, ip, login, name);
				if (clientInactive) {
					client.setError("PCKASA client '" + login + "' " + IS_INACTIVE);
				}
			}
		} finally {
			connection.closeSafe(st);
		}
		if (client == null) {
			throw new Exception("PCKASA client '" + login + "' not exists");
		}
		return client;
	}

	/** Vytvori klienta Collector a testuje platnost klienta */
	private Client loadClientCollector(String ip, String login, SqlConnection connection) throws Exception {
		PreparedStatement st = connection.prepareStatement("SELECT nazov FROM api_collector WHERE xx=?");
		Client client = null;
		try {
			st.setString(1, login);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				String name = rs.getString(1);
				client = new Client(Client.TYPE_COLLECTOR, ip, login, name);
			}
		} finally {
			connection.closeSafe(st);
		}
		if (client == null) {
			throw new Exception("COLLECTOR client '" + login + "' not exists");
		}
		return client;
	}

	/** Pridaj klienta do pamate */
	private void addClient(Client client) throws Exception {
		App.logInfo("Pripojený " + client.getTypeName() + " klient " + (client.isSys() ? client.name : client.login)
				+ " z " + client.ip);
		if (client.isSys()) {
			clientsSys.put(client.login, client);
		} else if (client.isApi()) {
			clientsApi.put(client.login, client);
		} else if (client.isPckasa()) {
			clientsPckasa.put(client.login, client);
		} else if (client.isCollector()) {
			clientsCollector.put(client.login, client);
		} else {
			throw new Exception("Invalid client type '" + client.getTypeName() + "'");
		}
	}

	/** Vytvori ZOZNAM z Tangram klientov - pre FTL */
	public List<HashMap<String, Object>> getClientSysFtlList() {
		return getClientFtlList(clientsSys);
	}

	/** Vytvori ZOZNAM z API klientov - pre FTL */
	public List<HashMap<String, Object>> getClientApiFtlList() {
		return getClientFtlList(clientsApi);
	}

	/** Vytvori ZOZNAM z PCKASA klientov - pre FTL */
	public List<HashMap<String, Object>> getClientPckasaFtlList() {
		return getClientFtlList(clientsPckasa);
	}

	/** Vytvori ZOZNAM z Collector klientov - pre FTL */
	public List<HashMap<String, Object>> getClientCollectorFtlList() {
		return getClientFtlList(clientsCollector);
	}

	/** Vytvori ZOZNAM klientov - pre FTL */
	private synchronized List<HashMap<String, Object>> getClientFtlList(HashMap<String, Client> clientsMap) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(clientsMap.size());
		Client[] clientsArray = clientsMap.values().toArray(new Client[0]);
		Arrays.sort(clientsArray, Client.getComparatorLogin());
		for (Client client : clientsArray) {
			list.add(client.createFtl());
		}
		return list;
	}

}
