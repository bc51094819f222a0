package ao.it.mimo.api.service;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ao.it.mimo.api.domain.User;
import ao.it.mimo.api.exception.MimoException;

import java.io.IOException;

import mimo.MimoServer;

import org.junit.BeforeClass;

/**
 * Starts the stand-in server once for all tests, on a free port of this machine, and points the library at it
 */
public abstract class StandIn {

	@BeforeClass
	public static void startServer() throws Exception {
		server();
	}

	static MimoServer server;
	static int accounts;

	static synchronized MimoServer server() throws IOException {
		if (server == null) {
			server = MimoServer.start(0);
			System.setProperty("mimo.server", "http://127.0.0.1:" + server.port());
		}
		return server;
	}

	static synchronized String newPhone() {
		// Phones run 923000001, 923000002 and on; past 9999 accounts %04d gives more digits:
		// 9230010000.
		return String.format("92300%04d", ++accounts);
	}

	/** Signs up a new account with its OTP code and logs in with it: returns the token */
	static String signUpAndLogIn(String phone, String password) throws Exception {
		User user = new User();
		user.setName("Ana");
		user.setPhone(phone);
		user.setPassword(password);

		AccountService accountService = ServiceFactory.createAccountService();
		accountService.sendOtpCode(phone);
		accountService.create(user, Integer.valueOf(server().lastCode(phone)));

		return new AutheticationService().login(phone, password);
	}

	interface Action {
		void run() throws Exception;
	}

	/** The action must fail with a MimoException whose message holds these details */
	static void assertRefused(String details, Action action) {
		try {
			// fail throws AssertionError, an Error and not an Exception, so it passes the catch
			// below and fails the test.
			action.run();
			fail("expected MimoException: " + details);
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof MimoException && e.getMessage().contains(details));
		}
	}

	static String newAccount() throws Exception {
		return signUpAndLogIn(newPhone(), "secret");
	}
}
