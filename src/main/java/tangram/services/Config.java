/*
 * Holds the HTTP/HTTPS server settings and the Oracle connection settings, read from and written
 * to config.xml through ConfigStore. Each setter replaces input that is out of range or empty with
 * a default, so after load every field holds a usable value. load sends every key through those
 * setters, and save writes the fields back. Passwords stay decrypted in memory and pass through
 * Crypt only on load and save.
 */
package tangram.services;

import java.io.File;

public final class Config {

	public final static int ORACLE_PORT_DEFAULT = 1521;
	
	// http konfiguracia
	private int httpPort;
	/**
	 * Set through setHttpsPort, which falls back to 8443.
	 */
	private int httpsPort;
	private boolean httpEnabled;
	private boolean httpsEnabled;
	private String httpsPswd;
	
	private String filesPath; // relativna alebo absolutna cesta k adresaru pre subory
	private int slowDownload; // 0 = vypnuty, inak hodnota 1..10
	private boolean logEnabled;

	// databazova konfiguracia
	private String host;
	private int port;
	private String service;
	private String schemaEos; // ak nie je uvedena, pouzije sa predvolena
	private String schemaFood; // ak nie je uvedena, pouzije sa schemaEos
	private String user;
	private String userPswd;

	public int getHttpPort() {
		return httpPort;
	}
	
	public void setHttpPort(int port) {
		// Any value outside 1..65535 becomes 8080, including the -1 that load passes when the key
		// is missing.
		this.httpPort = port<1 || port>65535 ? 8080 : port;
	}
	
	public int getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(int port) {
		this.httpsPort = port<1 || port>65535 ? 8443 : port;
	}
	
	public boolean getHttpEnabled() {
		return httpEnabled;
	}

	public void setHttpEnabled(boolean enabled) {
		this.httpEnabled = enabled;
	}

	public boolean getHttpsEnabled() {
		return httpsEnabled;
	}

	public void setHttpsEnabled(boolean enabled) {
		this.httpsEnabled = enabled;
	}

	public String getHttpsPswdDecrypted() {
		return httpsPswd;
	}

	public void setHttpsPswdDecrypted(String pswd) {
		// An empty value falls back to the default "password".
		this.httpsPswd = Utils.isEmpty(pswd) ? "password" : pswd;
	}

	/**
	 * Any Throwable from Crypt becomes a checked Exception, so save stops before it writes
	 * anything.
	 */
	private String getHttpsPswdEncrypted() throws Exception {
		try {
			return new Crypt().encrypt(httpsPswd);
		} catch (Throwable e) {
    		throw new Exception("Nepodarilo sa zašifrovať heslo HTTPS", e);			
		}
	}

	/**
	 * An empty stored value falls back to the default; a decryption failure is logged and leaves
	 * an empty password, so load still completes.
	 */
	private void setHttpsPswdEncrypted(String pswdEncrypted) {
		if (Utils.isEmpty(pswdEncrypted)) {
			setHttpsPswdDecrypted(null);
			return;
		}
		try {
			this.httpsPswd = new Crypt().decrypt(pswdEncrypted);  
		} catch (Throwable e) {
    		App.logError(new Exception("Nepodarilo sa dešifrovať heslo HTTPS",e));			
    		httpsPswd = "";
		}
	}
	
	public String getFilesPath() {
		return filesPath;
	}

	public void setFilesPath(String filesPath) {
		this.filesPath = Utils.isEmpty(filesPath) ? "files" : filesPath;
	}
	
	public int getSlowDownload() {
		return slowDownload;
	}

	public void setSlowDownload(int slowDownload) {
		// Values outside 1..10, -1 among them, become 0.
		this.slowDownload = slowDownload<1 || slowDownload>10 ? 0 : slowDownload;
	}

	public boolean getLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean enabled) {
		this.logEnabled = enabled;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = Utils.isEmpty(host) ? "localhost" : host;
	}

	public void setPort(int port) {
		this.port = port<1 || port>65535 ? ORACLE_PORT_DEFAULT : port;
	}

	public int getPort() {
		return port;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = Utils.isEmpty(service) ? "XE" : service;
	}

	public String getSchemaEos() {
		return schemaEos;
	}

	public void setSchemaEos(String newSchema) {
		// An empty value falls back to "EKO".
		this.schemaEos = Utils.isEmpty(newSchema) ? "EKO" : newSchema;
	}
	
	public boolean isSchemaFoodOwn() {
		return !schemaFood.equalsIgnoreCase(schemaEos);
	}

	public String getSchemaFood() {
		return schemaFood;
	}

	public void setSchemaFood(String newSchema) {
		// The fallback copies schemaEos, so setSchemaEos must be called first or the food schema
		// takes a null or stale value.
		this.schemaFood = Utils.isEmpty(newSchema) ? schemaEos : newSchema;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = Utils.isEmpty(user) ? "EKO" : user;
	}

	public String getUserPswdDecrypted() {
		return userPswd;
	}

	public void setUserPswdDecrypted(String pswd) {
		this.userPswd = Utils.isEmpty(pswd) ? "eko" : pswd;
	}
	
	private String getUserPswdEncrypted() throws Exception {
		try {
			return new Crypt().encrypt(userPswd);
		} catch (Throwable e) {
    		throw new Exception("Nepodarilo sa zašifrovať heslo užívateľa", e);			
		}
	}

	private void setUserPswdEncrypted(String pswdEncrypted) {
		if (Utils.isEmpty(pswdEncrypted)) {
			setUserPswdDecrypted(null);
			return;
		}
		try {
			this.userPswd = new Crypt().decrypt(pswdEncrypted);  
		} catch (Throwable e) {
    		App.logError(new Exception("Nepodarilo sa dešifrovať heslo",e));			
			this.userPswd = "";
		}
	}
	
	public void load() throws Exception {
		App.logInfo("Načítanie konfigurácie");
		File file = new File("config.xml");
		// A missing file only logs a warning; the store stays empty and every setting takes its
		// default.
		if (!file.isFile()) {
			App.logWarning("Nenájdený konfiguračný súbor " + file.getAbsolutePath());
			file = null;
		}
		
		ConfigStore store = new ConfigStore();
		if (file != null) {
			store.load(file);
		}
		// The -1 and empty fallbacks for missing keys push the setters onto their own defaults.
		setHttpPort( store.getInt("http_port", -1));
		setHttpEnabled( store.getBoolean("http_enabled", true));
		setHttpsPort( store.getInt("https_port", -1));
		setHttpsEnabled( store.getBoolean("https_enabled", false));
		setHttpsPswdEncrypted( store.getString("https_password"));
		setFilesPath( store.getString("files_path"));
		setSlowDownload( store.getInt("slow_download", -1));
		setLogEnabled( store.getBoolean("log_enabled", false));
		setHost( store.getString("host"));
		setPort( store.getInt("port", -1));
		setService( store.getString("service"));
		setSchemaEos( store.getString("schema"));
		// Must follow the schema line above because of the schemaEos fallback.
		setSchemaFood( store.getString("schema_food"));
		setUser( store.getString("user"));
		setUserPswdEncrypted( store.getString("password"));
	}

	public void save() throws Exception {		
		App.logInfo("Uloženie konfigurácie");
		ConfigStore store = new ConfigStore();
		store.setInt("http_port", httpPort);
		store.setBoolean("http_enabled", httpEnabled);
		store.setInt("https_port", httpsPort);
		store.setBoolean("https_enabled", httpsEnabled);
		// A failure to encrypt here throws before store.save runs, so no file is written.
		store.setString("https_password", getHttpsPswdEncrypted());
		store.setString("files_path", filesPath);
		store.setInt("slow_download", slowDownload);
		store.setBoolean("log_enabled", logEnabled);
		store.setString("host", host);
		store.setInt("port", port);
		store.setString("service", service);
		store.setString("schema", schemaEos);
		store.setString("schema_food", schemaFood);
		store.setString("user", user);
		store.setString("password", getUserPswdEncrypted());
		store.save( new File("config.xml"), "Configuration for " + AppInfo.APPLICATION_FULL);
	}

	/**
	 * Builds a readable summary that leaves out the passwords and the database port; a disabled
	 * HTTP or HTTPS port is shown as "nepovolené".
	 */
	public String getInfo() {
		StringBuilder h = new StringBuilder();
		h.append("Port HTTP: ").append(httpEnabled ? httpPort : "nepovolené");
		h.append("\nPort HTTPS: ").append(httpsEnabled ? httpsPort : "nepovolené");
		h.append("\nAdresár súborov: ").append(filesPath);
		h.append("\nPomalý download: ").append( slowDownload==0 ? "vypnutý" : Integer.toString(slowDownload));
		h.append("\nPodrobný log: ").append( logEnabled ? "zapnutý" : "vypnutý");
		h.append("\nHost: ").append(host);
		h.append("\nService: ").append(service);
		h.append("\nUžívateľ: ").append(user);
		h.append("\nSchéma EOS: ").append(schemaEos);
		h.append("\nSchéma FOOD: ").append(schemaFood);
		return h.toString();
	}
}
