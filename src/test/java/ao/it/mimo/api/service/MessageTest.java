/*
 * Sends messages in each form that MessageService offers, then reads them back by page, filter,
 * date range and recipient, and walks a page element by element. A send makes one message per
 * recipient, with a group counting as its members' phones. Listings come newest first. Each test
 * uses a new account, so counts start from zero. The last test checks refusals made with a token
 * that was never issued.
 */
package ao.it.mimo.api.service;

import static ao.it.mimo.api.service.StandIn.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ao.it.mimo.api.domain.Group;
import ao.it.mimo.api.domain.Message;
import ao.it.mimo.api.pagination.Page;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

/** Send messages, read them back, walk a page */
public class MessageTest extends StandIn {

	/**
	 * A LinkedHashSet keeps the order given and counts a repeated value once.
	 */
	static Set<String> set(String... values) {
		return new LinkedHashSet<>(Arrays.asList(values));
	}

	static List<String> texts(Page<Message> page) {
		return page.getContent().stream().map(Message::getText).collect(Collectors.toList());
	}

	/** An account whose group Amigos holds 923000008 and 923000009 */
	static MessageService messageServiceWithGroup() throws Exception {
		String token = StandIn.newAccount();
		Group group = new Group();
		group.setName("Amigos");
		GroupService groupService = ServiceFactory.createGroupService(token);
		groupService.add(group);
		groupService.addContactsToGoups(Arrays.asList("923000008", "923000009"), Arrays.asList("Amigos"));
		return ServiceFactory.createMessageService(token);
	}

	@Test
	public void sendEveryForm() throws Exception {
		MessageService messageService = messageServiceWithGroup();
		// A date in 2030, parsed in the local time zone, must come back as an equal Date.
		Date schedule = new SimpleDateFormat("yyyyMMddHHmm").parse("203001021530");

		// The five sends are: text and phone; sender, text and phones; text, group name and true;
		// no sender with both phones and groups; sender, text, phone and schedule.
		messageService.send("um", "923000001");
		messageService.send("LOJA", "varios", set("923000002", "923000003"));
		messageService.send("grupo", "Amigos", true);
		messageService.send(null, "ambos", set("923000004"), set("Amigos"));
		messageService.send("BANCO", "agendada", "923000005", schedule);

		List<Message> sent = messageService.findAll().getContent();
		// Nine messages, newest first: 1 scheduled, 3 for "ambos" (923000004 plus the two members
		// of Amigos), 2 for the group, 2 for the phone set and 1 for the first send.
		assertEquals(Arrays.asList("agendada", "ambos", "ambos", "ambos", "grupo", "grupo", "varios", "varios", "um"),
				sent.stream().map(Message::getText).collect(Collectors.toList()));
		// The messages of one send are compared without regard to order, so their three recipients
		// are sorted first.
		assertEquals(Arrays.asList("923000004", "923000008", "923000009"),
				sent.subList(1, 4).stream().map(Message::getRecipient).sorted().collect(Collectors.toList()));
		assertEquals("BANCO", sent.get(0).getSender());
		assertEquals(schedule, sent.get(0).getSchedule());
		assertEquals("LOJA", sent.get(7).getSender());
		// The first send, now last in the list, had no schedule, which reads back as null.
		assertNull(sent.get(8).getSchedule());
	}

	@Test
	public void readSentMessages() throws Exception {
		MessageService messageService = ServiceFactory.createMessageService(StandIn.newAccount());
		messageService.send("primeira", "923000001");
		messageService.send("segunda", "923000002");
		messageService.send("terceira", "923000001");

		// Size 2 and page 0 give the two newest of the three messages.
		Page<Message> newest = messageService.findAll(2L, 0L);
		assertEquals(Arrays.asList("terceira", "segunda"), texts(newest));
		// Page 1 of size 2 holds only the oldest message, and its id finds it again.
		Message first = messageService.findAll(2L, 1L).getContent().get(0);
		assertEquals("primeira", messageService.findOne(first.getId()).getText());
		assertEquals(Arrays.asList("segunda"), texts(messageService.findAll(10L, 0L, "seg")));

		Date today = new Date();
		// All three messages were sent today, so a range of today alone finds all of them.
		assertEquals(3, messageService.findByIntervalDate(today, today).getContent().size());
		// Size 1 and page 2 give the third item only.
		assertEquals(1, messageService.findByIntervalDate(today, today, 1L, 2L).getContent().size());
		Date past = new SimpleDateFormat("yyyyMMdd").parse("20200101");
		assertTrue(messageService.findByIntervalDate(past, past, 10L, 0L).getContent().isEmpty());

		// Each recipient appears once, even though 923000001 got two messages.
		assertEquals(Arrays.asList("923000001", "923000002"), messageService.findAllRecipients(10L, 0L).getContent());
		// Only the messages sent to 923000001 are listed, newest first.
		assertEquals(Arrays.asList("terceira", "primeira"),
				texts(messageService.findAllMessageSendToRecipient("923000001", 10L, 0L)));

		messageService.delete(Arrays.asList(first.getId()));
		assertEquals(2, messageService.findAll().getContent().size());
		messageService.deleteAll();
		assertTrue(messageService.findAll().getContent().isEmpty());
	}

	@Test
	public void walkPages() throws Exception {
		MessageService messageService = ServiceFactory.createMessageService(StandIn.newAccount());
		// One send to three phones gives three messages, and newest first puts 923000003 ahead.
		messageService.send(null, "a", set("923000001", "923000002", "923000003"));

		// The page of size 2 holds two of the three messages, so more pages remain.
		Page<Message> page = messageService.findAll(2L, 0L);
		assertTrue(page.hasMorePage());
		assertEquals("923000003", page.nextElement().getRecipient());
		assertTrue(page.hasMoreElement());
		assertEquals("923000002", page.nextElement().getRecipient());
		assertFalse(page.hasMoreElement());
		// Past the last element, nextElement returns null rather than throwing.
		assertNull(page.nextElement());

		// Page 1 of size 2 over three recipients holds only the third, and it is the last page.
		Page<String> last = messageService.findAllRecipients(2L, 1L);
		assertFalse(last.hasMorePage());
		assertEquals("923000003", last.nextElement());
		assertNull(last.nextElement());
	}

	@Test
	public void messageRefusalsBeforeAnyRequest() throws Exception {
		// The token was never issued, and each refusal below carries another message, so each
		// check runs before the token could be rejected.
		MessageService messageService = ServiceFactory.createMessageService("no-token");
		Date today = new Date();

		assertRefused("Sender Id can not have blank space", () -> messageService.send("MY SHOP", "a", "923000001"));
		assertRefused("recipient cannot be null", () -> messageService.send("a", (String) null));
		assertRefused("Start date can not be more than end date",
				() -> messageService.findByIntervalDate(new Date(today.getTime() + 86400000L), today));
		assertRefused("Id is required", () -> messageService.findOne(""));
	}
}
