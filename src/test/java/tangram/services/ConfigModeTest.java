/*
 * Runs ConfigModeDriver in a separate JVM whose working directory is a fresh temporary folder, so
 * it reads and writes its own config.xml there. The test expects the printed defaults first, then
 * runs SAVE. It checks that the written XML holds the new HTTP port and an encrypted database
 * password, and that a second PRINT run reads every saved value back.
 */
package tangram.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConfigModeTest {

	/**
	 * Starts the driver with this JVM's own java executable and class path. Merging stderr into
	 * stdout makes a failed run's whole output the assertion message. Waits at most 60 seconds and
	 * then requires exit code 0.
	 */
	private static String run(File dir, String mode) throws Exception {
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ConfigModeDriver.class.getName(), mode).directory(dir).redirectErrorStream(true).start();
		assertTrue("Program sa neukončil", p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@Test
	public void configModeSavesAndReadsBack() throws Exception {
		File dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "config").toFile();
		String defaults = run(dir, "PRINT");
		assertTrue(defaults, defaults.contains("Port HTTP=8080\nPovolený HTTP=true\nPort HTTPS=8443\nPovolený HTTPS=false\n"));
		assertTrue(defaults, defaults.contains("Oracle host=localhost\nOracle port=1521\nOracle service=XE\nSchéma EOS=EKO\nSchéma FOOD=EKO\nUžívateľ=EKO\nHeslo=eko\n"));

		run(dir, "SAVE");
		String xml = new String(Files.readAllBytes(new File(dir, "config.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<entry key=\"http_port\">8181</entry>"));
		// Both test passwords, tajne-db and tajne-ssl, begin with this text, so its absence means
		// neither is stored in plain form.
		assertFalse(xml, xml.contains("tajne"));
		String password = xml.replaceAll("(?s).*<entry key=\"password\">([^<]*)</entry>.*", "$1");
		assertEquals("tajne-db", new Crypt().decrypt(password));

		String saved = run(dir, "PRINT");
		assertTrue(saved, saved.contains("Port HTTP=8181\nPovolený HTTP=true\nPort HTTPS=8553\nPovolený HTTPS=true\n"
				+ "Heslo HTTPS certifikátu=tajne-ssl\nAdresár súborov=subory\nPomalý download (0-10)=3\nPodrobný log=true\n"
				+ "Oracle host=dbserver\nOracle port=1600\nOracle service=ORCL\nSchéma EOS=EOS1\nSchéma FOOD=FOOD1\n"
				+ "Užívateľ=TNG\nHeslo=tajne-db\n"));
	}
}
