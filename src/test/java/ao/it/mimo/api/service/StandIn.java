package ao.it.mimo.api.service;

import ao.it.mimo.api.domain.User;

import java.io.IOException;

import mimo.MimoServer;

/**
 * Starts the stand-in server once for all tests, on a free port of this machine, and points the library at it
 */
class StandIn {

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

	static String newAccount() throws Exception {
		return signUpAndLogIn(newPhone(), "secret");
	}
}
