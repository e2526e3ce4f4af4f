package tangram.services.root;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import tangram.services.ServicesTestBase;

public class RootRestTest extends ServicesTestBase {

	@Test
	public void infoOfApiClient() throws Exception {
		String xml = get("/tangram/info?client=TEST&pswd=heslo");
		assertTrue(xml, xml.contains("<schemaVersion>25.01</schemaVersion>"));
		assertTrue(xml, xml.contains("<oracleVersion>H2"));
		assertTrue(xml, xml.contains("<oracleHost>localhost</oracleHost>"));
	}

	@Test
	public void infoWrongPassword() throws Exception {
		try {
			get("/tangram/info?client=TEST&pswd=zle");
			fail();
		} catch (HttpError e) {
			assertEquals(500, e.code);
			assertTrue(e.getMessage(), e.getMessage().contains("Password for API client 'TEST' is invalid"));
		}
	}
}
