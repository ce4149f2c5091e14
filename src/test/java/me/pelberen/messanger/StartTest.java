/*
 * Checks the first start with no stored login: the send screen hands straight over to login, the
 * request queue exists, and the language preference holds ELang's default.
 */
package me.pelberen.messanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import me.pelberen.messanger.lang.ELang;
import me.pelberen.messanger.restful.PelberenQueue;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void startLoggedOutOpensLogin() {
		SendMsgActivity activity = start(SendMsgActivity.class, null);
		assertEquals(LoginActivity.class, nextStarted(activity));
		assertNotNull(PelberenQueue.getRequestQueue());
		assertEquals(ELang.getDefaultLang(), pref("language_pref"));
	}
}
