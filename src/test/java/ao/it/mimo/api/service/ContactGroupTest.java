/*
 * Exercises the contact and group services, each test on a fresh account, through ServiceFactory
 * with the token from StandIn.newAccount. Contacts are added one by one or from Excel files that
 * excel() writes in both formats. Groups gain members from phone lists or from such files, and
 * setting a group's contacts also creates them as the account's contacts. Results are compared as
 * sorted phone lists, so the listing order does not matter. The last test checks refusals that
 * come before any token is checked.
 */
package ao.it.mimo.api.service;

import static ao.it.mimo.api.service.StandIn.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ao.it.mimo.api.domain.Contact;
import ao.it.mimo.api.domain.Group;
import ao.it.mimo.api.pagination.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

/** Contacts, contacts from Excel, groups and their members */
public class ContactGroupTest extends StandIn {

	static Contact contact(String name, String phone) {
		Contact contact = new Contact();
		contact.setName(name);
		contact.setPhone(phone);
		return contact;
	}

	static Group group(String name) {
		Group group = new Group();
		group.setName(name);
		return group;
	}

	/** An Excel file with a header row, then one row a contact: name and phone (a number cell for the first) */
	static File excel(boolean xlsx, String... namesAndPhones) throws Exception {
		// The suffix follows the chosen format, because WorkbookFactory.create(true) makes an
		// .xlsx workbook and create(false) an .xls one. The file is removed when the JVM exits.
		File file = File.createTempFile("contacts", xlsx ? ".xlsx" : ".xls");
		file.deleteOnExit();
		try (Workbook workbook = WorkbookFactory.create(xlsx); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet();
			Row header = sheet.createRow(0);
			header.createCell(0).setCellValue("Nome");
			header.createCell(1).setCellValue("Telefone");
			// Names and phones come in pairs, so index moves by two, and row index / 2 + 1 places
			// each pair under the header: index 0 goes to row 1 and index 2 to row 2.
			for (int index = 0; index < namesAndPhones.length; index += 2) {
				Row row = sheet.createRow(index / 2 + 1);
				row.createCell(0).setCellValue(namesAndPhones[index]);
				// Only the first phone becomes a number cell, e.g. "923000001" stored as the
				// double 9.23000001E8. The reading side must therefore turn numeric and text cells
				// into the same digits.
				if (index == 0)
					row.createCell(1).setCellValue(Double.parseDouble(namesAndPhones[index + 1]));
				else
					row.createCell(1).setCellValue(namesAndPhones[index + 1]);
			}
			workbook.write(out);
		}
		return file;
	}

	static List<String> phones(List<Contact> contacts) {
		// Sorting makes the comparison independent of the order in which contacts are listed.
		return contacts.stream().map(Contact::getPhone).sorted().collect(Collectors.toList());
	}

	@Test
	public void contacts() throws Exception {
		ContactService contactService = ServiceFactory.createContactService(StandIn.newAccount());
		contactService.add(contact("Ana", "923000001"));
		contactService.add(contact("Bento", "923000002"));

		Contact ana = contactService.findOne("923000001");
		assertEquals("Ana", ana.getName());
		ana.setName("Ana Paula");
		contactService.update(ana);
		assertEquals("Ana Paula", contactService.findOne("923000001").getName());

		assertEquals(2, contactService.findAll().getContent().size());
		// The first argument is the page size and the second is the page number, counted from 0.
		// With one contact per page, the second contact is left on a further page.
		Page<Contact> first = contactService.findAll(1L, 0L);
		assertEquals(1, first.getContent().size());
		assertTrue(first.hasMorePage());
		// The filter "Bento" keeps only that contact.
		assertEquals(Arrays.asList("923000002"), phones(contactService.findAll(10L, 0L, "Bento").getContent()));

		contactService.delete(Arrays.asList("923000001"));
		assertEquals(Arrays.asList("923000002"), phones(contactService.findAll().getContent()));
		contactService.deleteAll();
		assertTrue(contactService.findAll().getContent().isEmpty());
		// A phone with a "+244" prefix must be stored and found under exactly that text.
		contactService.add(contact("Carla", "+244923000003"));
		assertEquals("Carla", contactService.findOne("+244923000003").getName());
	}

	@Test
	public void contactsFromExcelFiles() throws Exception {
		ContactService contactService = ServiceFactory.createContactService(StandIn.newAccount());
		contactService.addByExcelFile(excel(true, "Ana", "923000001", "Bento", "923000002"));
		// One .xlsx file and one .xls file are added in turn. The four phones expected next show
		// that both formats, and both number and text phone cells, are read.
		contactService.addByExcelFile(excel(false, "Carla", "923000003", "Dário", "923000004"));

		assertEquals(Arrays.asList("923000001", "923000002", "923000003", "923000004"),
				phones(contactService.findAll().getContent()));
		assertEquals("Dário", contactService.findOne("923000004").getName());
	}

	@Test
	public void groups() throws Exception {
		String token = StandIn.newAccount();
		GroupService groupService = ServiceFactory.createGroupService(token);
		groupService.add(group("Amigos"));
		groupService.add(group("Trabalho"));

		Group amigos = groupService.findOne("Amigos");
		// These phones are new. After edit, the contact service finds them, so editing a group's
		// contacts also creates them as contacts.
		amigos.setContacts(Arrays.asList(contact("Ana", "923000001"), contact("Bento", "923000002")));
		groupService.edit(amigos);
		assertEquals("Ana", ServiceFactory.createContactService(token).findOne("923000001").getName());

		groupService.updateName("Amigos", "Meus Amigos");
		Group renamed = groupService.findOne("Meus Amigos");
		// Renaming keeps the id and the members, so the group is changed rather than replaced.
		assertEquals(amigos.getId(), renamed.getId());
		assertEquals(Arrays.asList("923000001", "923000002"), phones(renamed.getContacts()));

		// true asks for each group's member count: the renamed group, listed first, has 2 and
		// Trabalho has 0.
		Page<Group> all = groupService.findAll(true);
		assertEquals(2, all.getContent().size());
		assertEquals(Integer.valueOf(2), all.getContent().get(0).getTotalContacts());
		assertEquals(1, groupService.findAll(1L, 0L, false).getContent().size());
		// The arguments are size, page, filter and the member-count flag. The filter "Trab"
		// matches only Trabalho.
		List<Group> found = groupService.findAll(10L, 0L, "Trab", true).getContent();
		assertEquals("Trabalho", found.get(0).getName());
		assertEquals(Integer.valueOf(0), found.get(0).getTotalContacts());
		assertEquals(1, groupService.findAll(10L, 0L, "Meus").getContent().size());

		groupService.delete(Arrays.asList("Trabalho"));
		assertEquals(1, groupService.findAll().getContent().size());
		groupService.deleteAll();
		assertTrue(groupService.findAll(false).getContent().isEmpty());
	}

	@Test
	public void groupMembers() throws Exception {
		GroupService groupService = ServiceFactory.createGroupService(StandIn.newAccount());
		groupService.add(group("Amigos"));
		// The space and "&" in this name test its encoding, since a raw "&" would split a query
		// string into two parameters.
		groupService.add(group("Casa & Família"));
		List<String> both = Arrays.asList("Amigos", "Casa & Família");

		groupService.addContactsToGoups(Arrays.asList("923000001", "923000002"), both);
		// An Excel file adds members the same way, here to Amigos only, which then holds three
		// phones.
		groupService.addContactsToGoups(excel(true, "Carla", "923000003"), Arrays.asList("Amigos"));
		assertEquals(Arrays.asList("923000001", "923000002", "923000003"),
				phones(groupService.findOne("Amigos").getContacts()));
		assertEquals(Arrays.asList("923000001", "923000002"), phones(groupService.findOne("Casa & Família").getContacts()));

		// Removing 923000001 from both groups leaves the other members in place.
		groupService.deleteContactsFromGroups(Arrays.asList("923000001"), both);
		assertEquals(Arrays.asList("923000002", "923000003"), phones(groupService.findOne("Amigos").getContacts()));
		groupService.deleteAllContactsFromGroups(Arrays.asList("Casa & Família"));
		assertTrue(groupService.findOne("Casa & Família").getContacts().isEmpty());
		// Emptying one group leaves the other group's members untouched.
		assertFalse(groupService.findOne("Amigos").getContacts().isEmpty());
		// The filter contains "&" and a space, and must still match the name as text.
		assertEquals(1, groupService.findAll(10L, 0L, "Casa & Fam", false).getContent().size());
	}

	@Test
	public void contactAndGroupRefusals() throws Exception {
		ContactService contactService = ServiceFactory.createContactService(StandIn.newAccount());
		// The group service gets a token that was never issued, so any of its refusals that name
		// something else must come before the token is checked.
		GroupService groupService = ServiceFactory.createGroupService("no-token");

		// These files do not exist, yet only the extension is reported, so the name is judged
		// first.
		assertRefused("File excel is required", () -> contactService.addByExcelFile(new File("contacts.csv")));
		assertRefused("File excel is required", () -> groupService.addContactsToGoups(new File("contacts.txt"),
				Arrays.asList("Amigos")));
		// A group built locally, with no id set, is refused with its own message rather than a
		// token refusal.
		assertRefused("Cannot edit this group", () -> groupService.edit(group("Amigos")));
		assertRefused("Filter is required", () -> contactService.findAll(10L, 0L, ""));
		// A negative size (the first argument) is refused.
		assertRefused("Invalid size", () -> contactService.findAll(-1L, 0L));
		assertRefused("No item with phone 923999999", () -> contactService.findOne("923999999"));
		// The .xlsx name passes the name check, but the content is plain text, so reading it as a
		// workbook fails with its own message.
		File notExcel = File.createTempFile("contacts", ".xlsx");
		notExcel.deleteOnExit();
		Files.write(notExcel.toPath(), "Ana;923000001".getBytes());
		assertRefused("The file is not an Excel file", () -> contactService.addByExcelFile(notExcel));
		// The Excel file and the group name are valid, which leaves only the unknown token to be
		// refused.
		assertRefused("Invalid or expired token", () -> groupService.addContactsToGoups(excel(true, "Ana", "923000001"),
				Arrays.asList("Amigos")));
	}
}
