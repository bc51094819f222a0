/*
 * Checks balances, voucher recharges, transfers between two fresh accounts, and the credit
 * history. A new account holds "0" credits, and only vouchers the test registers with the server
 * are accepted. getCredits returns the balance as text.
 */
package ao.it.mimo.api.service;

import static ao.it.mimo.api.service.StandIn.assertRefused;
import static org.junit.Assert.assertEquals;

import ao.it.mimo.api.domain.Credit;

import org.junit.Test;

/** Credits */
public class CreditTest extends StandIn {

	@Test
	public void rechargeTransferAndHistory() throws Exception {
		String other = StandIn.newPhone();
		CreditService otherCredits = ServiceFactory.createCreditService(StandIn.signUpAndLogIn(other, "secret"));
		CreditService creditService = ServiceFactory.createCreditService(StandIn.newAccount());
		assertEquals("0", creditService.getCredits());

		// The voucher is registered for 100 credits just before it is used, which takes the
		// balance from "0" to "100".
		StandIn.server().registerVoucher("VOUCHER-100", 100);
		creditService.recharge("VOUCHER-100");
		assertEquals("100", creditService.getCredits());

		// The transfer returns a record with the amount and the receiving phone. The sender keeps
		// 100 - 30 = 70.
		Credit transfer = creditService.transfer(30, other);
		assertEquals(Integer.valueOf(30), transfer.getBalance());
		assertEquals(other, transfer.getUsername());
		assertEquals("70", creditService.getCredits());
		assertEquals("30", otherCredits.getCredits());

		// The history holds the recharge and the transfer. Filtering by the other phone keeps only
		// the transfer.
		assertEquals(2, creditService.findAll().getContent().size());
		assertEquals(1, creditService.findAll(1L, 0L).getContent().size());
		assertEquals(other, creditService.findAll(10L, 0L, other).getContent().get(0).getUsername());
		assertEquals(1, creditService.findAll(10L, 0L, other).getContent().size());
	}

	@Test
	public void creditRefusals() throws Exception {
		String other = StandIn.newPhone();
		StandIn.signUpAndLogIn(other, "secret");
		CreditService creditService = ServiceFactory.createCreditService(StandIn.newAccount());

		assertRefused("Voucher UNKNOWN is not valid", () -> creditService.recharge("UNKNOWN"));
		// A new account holds 0, so even 5 credits are refused.
		assertRefused("is not enough to transfer 5", () -> creditService.transfer(5, other));
		// A missing amount, a zero amount and a missing receiver each give their own message.
		assertRefused("balance is required", () -> creditService.transfer(null, "923000001"));
		assertRefused("balance must be more than zero", () -> creditService.transfer(0, "923000001"));
		assertRefused("username is required", () -> creditService.transfer(5, null));
	}
}
