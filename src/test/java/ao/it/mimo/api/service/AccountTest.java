/*
 * Drives the account services end to end against the server that StandIn starts, and reads each
 * OTP or recovery code back through server().lastCode(phone). Sign-up calls sendOtpCode before
 * create, because create needs the code last issued for that phone. The login token stays valid
 * until logout. assertRefused only needs the expected text somewhere in the MimoException message.
 * Each test takes fresh phones from newPhone, so accounts made by other tests never clash.
 */
package ao.it.mimo.api.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ao.it.mimo.api.service.StandIn.assertRefused;

import ao.it.mimo.api.constants.Language;
import ao.it.mimo.api.domain.Login;
import ao.it.mimo.api.domain.User;

import org.junit.Test;

/** Log in and out, sign up with an OTP code, recover a forgotten password */
public class AccountTest extends StandIn {

	@Test
	public void signUpWithOtpLogInAndLogOut() throws Exception {
		// newPhone counts up a shared counter (the first call gives "923000001"), so this phone is
		// new, as the next assertion checks.
		String phone = StandIn.newPhone();
		AccountService accountService = new AccountService();
		assertFalse(accountService.existByPhone(phone));

		accountService.sendOtpCode(phone, Language.PT);
		User user = new User();
		user.setPhone(phone);
		user.setPassword("secret");
		// Codes are six digits kept as text, and Integer.valueOf drops a leading zero, e.g.
		// "042137" becomes 42137.
		accountService.create(user, Integer.valueOf(StandIn.server().lastCode(phone)));
		assertTrue(accountService.existByPhone(phone));

		AutheticationService autheticationService = new AutheticationService();
		String token = autheticationService.login(new Login(phone, "secret"));

		autheticationService.logout(token);
		// A second logout with the same token is refused, which shows the first call ended the
		// token.
		assertRefused("Invalid or expired token", () -> autheticationService.logout(token));
	}

	@Test
	public void recoverForgottenPassword() throws Exception {
		String phone = StandIn.newPhone();
		StandIn.signUpAndLogIn(phone, "forgotten");

		RecoverService recoverService = new RecoverService();
		recoverService.sendVerificationCode(phone, Language.EN);
		Integer code = Integer.valueOf(StandIn.server().lastCode(phone));
		// A blank password is refused, and the next line reuses the same code, so this refusal
		// must leave the code valid.
		assertRefused("Password is required", () -> recoverService.changePassword(phone, code, " "));
		recoverService.changePassword(phone, code, "remembered");

		assertNotNull(new AutheticationService().login(phone, "remembered"));
		assertRefused("Invalid username or password", () -> new AutheticationService().login(phone, "forgotten"));
	}

	@Test
	public void plusPhoneAndCodesStartingWithZero() throws Exception {
		// A "+" prefix checks that the phone survives being sent as a parameter, since a raw "+"
		// in a query string decodes to a space.
		String phone = "+244" + StandIn.newPhone();
		AccountService accountService = new AccountService();
		// Each request replaces the code kept for the phone, so the loop asks again until a code
		// begins with "0" (about one try in ten) and the Integer loses that digit.
		do
			accountService.sendOtpCode(phone);
		while (!StandIn.server().lastCode(phone).startsWith("0"));
		User user = new User();
		user.setPhone(phone);
		user.setPassword("secret");
		accountService.create(user, Integer.valueOf(StandIn.server().lastCode(phone)));
		assertTrue(accountService.existByPhone(phone));

		RecoverService recoverService = new RecoverService();
		do
			recoverService.sendVerificationCode(phone);
		while (!StandIn.server().lastCode(phone).startsWith("0"));
		recoverService.changePassword(phone, Integer.valueOf(StandIn.server().lastCode(phone)), "remembered");
		assertNotNull(new AutheticationService().login(phone, "remembered"));
	}

	@Test
	public void signUpAndLogInRefusals() throws Exception {
		String phone = StandIn.newPhone();
		StandIn.signUpAndLogIn(phone, "secret");
		AccountService accountService = new AccountService();

		assertRefused("Invalid username or password", () -> new AutheticationService().login(phone, "wrong"));
		assertRefused("Phone not valid", () -> accountService.sendOtpCode("92a3"));
		assertRefused("is already registered", () -> accountService.sendOtpCode(phone, Language.PT));
		// newPhone only gives numbers starting with 92300, so this phone is never registered.
		assertRefused("User " + "000000000 not found", () -> new RecoverService().sendVerificationCode("000000000"));

		String other = StandIn.newPhone();
		accountService.sendOtpCode(other);
		User user = new User();
		user.setPhone(other);
		user.setPassword("secret");
		// The wrong code must differ from the real one: it is 111111 unless the real code is
		// 111111, and then it is 222222.
		int wrong = Integer.parseInt(StandIn.server().lastCode(other)) == 111111 ? 222222 : 111111;
		assertRefused("Invalid code", () -> accountService.create(user, wrong));
		// The refused create must leave no account behind.
		assertFalse(accountService.existByPhone(other));
	}
}
