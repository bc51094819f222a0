/*
 * Runs the main account and message flow once from the command line. It signs up only when the
 * phone is new, reading the OTP code typed on the console. It then logs in and uses the token for
 * the contact and message services. The contact is added only when a search for its phone finds
 * nothing, so later runs with the same account work too. The token is ended at the close.
 */
package example;

import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.api.domain.Message;
import ao.it.mimo.api.domain.User;
import ao.it.mimo.api.pagination.Page;
import ao.it.mimo.api.service.AccountService;
import ao.it.mimo.api.service.AutheticationService;
import ao.it.mimo.api.service.ContactService;
import ao.it.mimo.api.service.MessageService;
import ao.it.mimo.api.service.ServiceFactory;

import java.util.Scanner;

/**
 * The short example: signs up with a phone and a password (unless the phone is registered already), logs in, adds
 * a contact, sends it a message, prints the messages sent and logs out. Arguments: phone password
 */
public class SendMessageExample {

	public static void main(String[] args) throws Exception {
		// Both arguments are required; with fewer, an ArrayIndexOutOfBoundsException is thrown.
		String phone = args[0], password = args[1];

		AccountService accountService = ServiceFactory.createAccountService();
		if (!accountService.existByPhone(phone)) {
			accountService.sendOtpCode(phone);
			System.out.print("The code sent to " + phone + " (the stand-in prints it on its console): ");
			// The typed line is trimmed and must be digits. A leading zero is lost in the Integer,
			// and any other text throws NumberFormatException.
			Integer code = Integer.valueOf(new Scanner(System.in).nextLine().trim());

			User user = new User();
			user.setPhone(phone);
			user.setPassword(password);
			accountService.create(user, code);
		}

		AutheticationService autheticationService = new AutheticationService();
		String token = autheticationService.login(phone, password);

		Contact contact = new Contact();
		contact.setName("Ana");
		contact.setPhone("923000001");
		ContactService contactService = ServiceFactory.createContactService(token);
		// The contact is looked up by phone first, so a second run does not add it again.
		if (contactService.findAll(10L, 0L, contact.getPhone()).getContent().isEmpty())
			contactService.add(contact);

		MessageService messageService = ServiceFactory.createMessageService(token);
		messageService.send("Olá Ana, bem-vinda ao MIMO!", contact.getPhone());

		Page<Message> sent = messageService.findAll();
		// hasMoreElement and nextElement walk the fetched page one message at a time.
		while (sent.hasMoreElement()) {
			Message message = sent.nextElement();
			System.out.println(message.getRecordDate() + "  " + message.getRecipient() + "  " + message.getText());
		}

		autheticationService.logout(token);
	}
}
